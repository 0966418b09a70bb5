/*
 * Declares one suspend call turning base64 audio and an optional language into text.
 */
package com.garlalin.agent.android.tools

interface ServerSttGateway {
    suspend fun transcribe(audioBase64: String, language: String?): String
}
