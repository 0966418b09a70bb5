package com.garlalin.agent.android.voice

/**
 * One listening session at a time: onResult gets each transcript with whether it is final,
 * onError a SpeechRecognizer error code. start answers false when no session could be started.
 */
interface WakeWordSpeechClient {
    /**
     * Callers should check this before start. NoOpWakeWordSpeechClient always reports false here.
     */
    val isAvailable: Boolean

    suspend fun start(
        languageTag: String,
        onResult: (String, Boolean) -> Unit,
        onError: (Int) -> Unit,
    ): Boolean

    suspend fun stop()

    suspend fun destroy()
}
