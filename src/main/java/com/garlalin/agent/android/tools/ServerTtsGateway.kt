/*
 * Declares suspend server calls to synthesize speech and to list, clone from base64 audio, and
 * delete voices.
 */
package com.garlalin.agent.android.tools

interface ServerTtsGateway {
    suspend fun speak(request: ServerTtsRequest): ServerTtsResponse
    suspend fun listVoices(): List<ServerVoice>
    suspend fun cloneVoice(name: String, audioBase64: String, audioFormat: String?): ServerVoice
    suspend fun deleteVoice(voiceId: String)
}
