package com.garlalin.agent.android.voice

/**
 * Used where no recognizer exists: it reports unavailable, start always answers false, and stop
 * and destroy do nothing.
 */
class NoOpWakeWordSpeechClient : WakeWordSpeechClient {
    override val isAvailable: Boolean = false

    override suspend fun start(
        languageTag: String,
        onResult: (String, Boolean) -> Unit,
        onError: (Int) -> Unit,
    ): Boolean = false

    override suspend fun stop() = Unit

    override suspend fun destroy() = Unit
}
