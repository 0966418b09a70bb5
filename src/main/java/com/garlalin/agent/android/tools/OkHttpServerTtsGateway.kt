/*
 * Talks to a server text-to-speech API over HTTP to synthesize speech and to list, clone and
 * delete voices. Each public method builds a JSON body where needed, sends it through execute,
 * turns non-2xx status codes into TtsGatewayException and then parses the JSON reply. execute
 * resolves a bearer token before any network work and runs the blocking OkHttp call on the IO
 * dispatcher. The base URL and token providers are called on every request, so their current
 * values are used each time.
 */
package com.garlalin.agent.android.tools

import java.util.Base64

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Any Call.Factory can be supplied in place of the default OkHttpClient.
 */
class OkHttpServerTtsGateway(
    private val baseUrlProvider: () -> String,
    private val tokenProvider: suspend () -> String?,
    private val callFactory: Call.Factory = OkHttpClient(),
) : ServerTtsGateway {
    /**
     * Keeps the status and the full body text, read while the response was still open, so callers
     * can check them after it is closed.
     */
    private data class GatewayHttpResponse(
        val code: Int,
        val bodyText: String,
        val contentType: String?,
    )

    override suspend fun speak(request: ServerTtsRequest): ServerTtsResponse {
        /**
         * Blank optional fields are left out rather than sent as empty strings, and the audio
         * format is always requested as mp3.
         */
        val payload = buildMap<String, String> {
            put("text", request.text)
            put("audioFormat", "mp3")
            request.voiceId?.takeIf(String::isNotBlank)?.let { put("voiceId", it) }
            request.emotion?.takeIf(String::isNotBlank)?.let { put("emotion", it) }
            request.language?.takeIf(String::isNotBlank)?.let { put("language", it) }
        }
        val body = ttsJson.encodeToString(MapSerializer(String.serializer(), String.serializer()), payload)
        val response = execute("/v1/chat/tts", "POST", body)
        /**
         * Status 429 is checked before the general range so a usage limit gets its own message.
         */
        if (response.code == 429) throw TtsGatewayException("TTS usage limit reached. Upgrade your plan for more.")
        if (response.code !in 200..299) throw TtsGatewayException("TTS failed (${response.code}): ${response.bodyText.ifBlank { "Unknown error" }}")
        /**
         * Malformed JSON and a JSON value that is not an object both end in the same "No audio"
         * error.
         */
        val json = runCatching { ttsJson.parseToJsonElement(response.bodyText) }.getOrNull() as? JsonObject
            ?: throw TtsGatewayException("No audio returned from server")
        val audio = json.string("audio")?.takeIf(String::isNotBlank) ?: throw TtsGatewayException("No audio returned from server")
        /**
         * The basic Base64 decoder throws on illegal characters, and runCatching turns that into
         * an invalid-audio error.
         */
        val bytes = runCatching { Base64.getDecoder().decode(audio) }.getOrNull() ?: throw TtsGatewayException("Invalid audio data from server")
        return ServerTtsResponse(bytes, json.string("format"))
    }

    override suspend fun listVoices(): List<ServerVoice> {
        val response = execute("/v1/chat/tts/voices", "GET")
        if (response.code !in 200..299) throw TtsGatewayException("Failed to fetch voices")
        val array = runCatching { ttsJson.parseToJsonElement(response.bodyText) as? JsonArray }.getOrNull()
            ?: throw TtsGatewayException("Invalid voice list from server")
        return buildList {
            // Entries that are not objects or have no id are skipped. The name falls back from
            // name to display_name to id, so {"id":"v1"} is listed with the name "v1".
            for (element in array) {
                val voice = element as? JsonObject ?: continue
                val id = voice.string("id") ?: continue
                add(
                    ServerVoice(
                        id = id,
                        name = voice.string("name") ?: voice.string("display_name") ?: id,
                        type = voice.string("type"),
                    ),
                )
            }
        }
    }

    override suspend fun cloneVoice(name: String, audioBase64: String, audioFormat: String?): ServerVoice {
        val payload = buildMap<String, String> {
            put("name", name)
            put("audioBase64", audioBase64)
            // Only a null format is omitted; unlike speak, blank values are still sent.
            audioFormat?.let { put("audioFormat", it) }
        }
        val body = ttsJson.encodeToString(MapSerializer(String.serializer(), String.serializer()), payload)
        val response = execute("/v1/chat/tts/voices/clone", "POST", body)
        if (response.code !in 200..299) throw TtsGatewayException("Voice cloning failed: ${response.bodyText.ifBlank { "Unknown error" }}")
        val json = runCatching { ttsJson.parseToJsonElement(response.bodyText) }.getOrNull() as? JsonObject
            ?: throw TtsGatewayException("Invalid response from server")
        // A missing id is an error, but a missing name falls back to the name that was requested.
        return ServerVoice(
            id = json.string("id") ?: throw TtsGatewayException("Invalid response from server"),
            name = json.string("name") ?: json.string("display_name") ?: name,
            type = json.string("type"),
        )
    }

    override suspend fun deleteVoice(voiceId: String) {
        // The voice id is placed in the path exactly as given.
        val response = execute("/v1/chat/tts/voices/$voiceId", "DELETE")
        if (response.code !in 200..299) throw TtsGatewayException("Delete failed: ${response.bodyText.ifBlank { "Unknown error" }}")
    }

    private suspend fun execute(path: String, method: String, body: String? = null): GatewayHttpResponse {
        // The token is resolved before any request is built, so a null or blank token throws
        // TtsAuthRequiredException and nothing is sent.
        val token = tokenProvider()?.takeIf(String::isNotBlank) ?: throw TtsAuthRequiredException()
        return withContext(Dispatchers.IO) {
            val requestBuilder = Request.Builder()
                .url(baseUrlProvider().trimEnd('/') + path)
                .header("Authorization", "Bearer $token")
            // Any method other than POST or DELETE is sent as a GET, and a POST with no body sends
            // "{}".
            val request = when (method) {
                "POST" -> requestBuilder
                    .header("Content-Type", "application/json")
                    .post((body ?: "{}").toRequestBody(jsonMediaType))
                    .build()
                "DELETE" -> requestBuilder.delete().build()
                else -> requestBuilder.get().build()
            }
            // use closes the response after reading; a missing body becomes an empty string, and
            // network errors from execute propagate to the caller.
            callFactory.newCall(request).execute().use { response ->
                GatewayHttpResponse(
                    code = response.code,
                    bodyText = response.body?.string().orEmpty(),
                    contentType = response.header("Content-Type"),
                )
            }
        }
    }
}
