/*
 * Declares suspend operations for on-device speech: speaking, stopping, listing and selecting
 * voices, and setting rate.
 */
package com.garlalin.agent.android.tools

interface LocalTtsService {
    suspend fun speak(text: String): Boolean
    suspend fun stop()
    suspend fun listVoices(): List<DeviceTtsVoice>
    suspend fun setVoice(voiceId: String): Boolean
    suspend fun setRate(normalizedRate: Float): Float
}
