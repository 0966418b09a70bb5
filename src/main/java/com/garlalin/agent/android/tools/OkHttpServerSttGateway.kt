/*
 * Sends base64-encoded audio and an optional language as a JSON POST to the server's /v1/chat/stt
 * endpoint with a bearer token, and returns the transcribed text. The token is resolved first, and
 * a missing or blank one raises SttAuthRequiredException before any request is built. The blocking
 * OkHttp call runs on Dispatchers.IO. The status code picks either parsing or a specific
 * SttGatewayException.
 */
package com.garlalin.agent.android.tools

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class OkHttpServerSttGateway(
    private val baseUrlProvider: () -> String,
    private val tokenProvider: suspend () -> String?,
    private val callFactory: Call.Factory = OkHttpClient()
) : ServerSttGateway {

    override suspend fun transcribe(audioBase64: String, language: String?): String {
        // A null or blank token ends the call here, so no unauthenticated request ever reaches the
        // server.
        val token = tokenProvider()?.takeIf { it.isNotBlank() } ?: throw SttAuthRequiredException()
        val payload = buildJsonObject {
            put("audio", audioBase64)
            // Language may be null, in which case the field is sent as JSON null rather than left
            // out.
            put("language", language)
        }
        val request = Request.Builder()
            .url(baseUrlProvider().trimEnd('/') + "/v1/chat/stt")
            .header("Authorization", "Bearer $token")
            .header("Content-Type", "application/json")
            .post(sttJson.encodeToString(JsonObject.serializer(), payload).toRequestBody(sttJsonMediaType))
            .build()

        return withContext(Dispatchers.IO) {
            callFactory.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                when (response.code) {
                    200 -> parseTranscription(body)
                    429 -> throw SttGatewayException(429, "Usage limit exceeded for speech-to-text. Try again later.")
                    501 -> throw SttGatewayException(501, "Speech-to-text not configured on server. Contact support.")
                    else -> throw SttGatewayException(
                        response.code,
                        "STT failed (HTTP ${response.code}): ${body.ifBlank { "Unknown error" }}"
                    )
                }
            }
        }
    }

    private fun parseTranscription(body: String): String {
        // Unparseable text and valid JSON that is not an object both end in the same exception,
        // tagged with status 200.
        val json = runCatching { sttJson.parseToJsonElement(body) }.getOrNull() as? JsonObject
            ?: throw SttGatewayException(200, "Failed to parse transcription response")
        // "text" wins when both keys are present; "transcription" is only the fallback.
        return json.string("text")
            ?: json.string("transcription")
            ?: throw SttGatewayException(200, "Failed to parse transcription response")
    }
}
