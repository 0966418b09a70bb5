/*
 * Implements LocalTtsService without speech: speak and setVoice return false, no voices are
 * listed, and stop does nothing.
 */
package com.garlalin.agent.android.tools

class NoOpLocalTtsService : LocalTtsService {
    override suspend fun speak(text: String): Boolean = false

    override suspend fun stop() = Unit

    override suspend fun listVoices(): List<DeviceTtsVoice> = emptyList()

    override suspend fun setVoice(voiceId: String): Boolean = false

    /**
     * The rate is still clamped to 0..1, so 1.5 returns 1.0 and -0.2 returns 0.0.
     */
    override suspend fun setRate(normalizedRate: Float): Float = normalizedRate.coerceIn(0f, 1f)
}
