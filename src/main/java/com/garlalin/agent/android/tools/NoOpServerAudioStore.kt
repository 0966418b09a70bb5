/*
 * Implements ServerAudioStore that neither plays nor saves audio: play, lastAudioPath and
 * saveLastAudio return null whatever they are given, and stop does nothing.
 */
package com.garlalin.agent.android.tools

class NoOpServerAudioStore : ServerAudioStore {
    override suspend fun play(audioData: ByteArray, contentType: String?): String? = null

    override suspend fun stop() = Unit

    override suspend fun lastAudioPath(): String? = null

    override suspend fun saveLastAudio(name: String?): String? = null
}
