/*
 * Declares suspend operations to play server audio bytes, find or save the last clip, and stop
 * playback.
 */
package com.garlalin.agent.android.tools

interface ServerAudioStore {
    suspend fun play(audioData: ByteArray, contentType: String?): String?
    suspend fun lastAudioPath(): String?
    suspend fun saveLastAudio(name: String?): String?
    suspend fun stop()
}
