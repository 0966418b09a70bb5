/*
 * Sends media-analysis and image edit/generate requests to an HTTP backend over OkHttp and turns
 * the replies into strings or decoded images. Each public call first gets a bearer token, then
 * builds a JSON body with media embedded as data URIs. It posts that body through post on the IO
 * dispatcher, maps any non-2xx status to an exception via throwIfError, and then parses the JSON
 * reply. The base URL and token are read again on every request.
 */
package com.garlalin.agent.android.tools

import java.util.Base64
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class OkHttpMediaGateway(
    private val baseUrlProvider: () -> String,
    private val tokenProvider: suspend () -> String?,
    private val callFactory: Call.Factory = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(300, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()
) : MediaGateway {
    override suspend fun analyze(request: MediaAnalyzeRequest): String {
        // A null or blank token fails with MediaAuthRequiredException before any network call is
        // made.
        val token = tokenProvider()?.takeIf { it.isNotBlank() } ?: throw MediaAuthRequiredException()
        // Video items go in their own field; everything else is sent as images.
        val images = request.items.filter { !it.mimeType.startsWith("video/") }
        // Only the first video item goes into the body; any further video items are not included.
        val video = request.items.firstOrNull { it.mimeType.startsWith("video/") }
        val body = buildJsonObject {
            put("question", JsonPrimitive(request.question))
            // The images key is left out when there are no images, so a video-only request carries
            // just question and video.
            if (images.isNotEmpty()) put("images", buildJsonArray { images.forEach { add(JsonPrimitive(it.toDataUri())) } })
            video?.let { put("video", JsonPrimitive(it.toDataUri())) }
        }
        val response = post("/v1/chat/analyze-media", body, token)
        response.throwIfError("Media analysis", "Media analysis requires an active subscription.")
        // A null from string("result") turns into MediaGatewayException rather than returning an
        // empty answer.
        return parseJsonObject(response.bodyText).string("result")
            ?: throw MediaGatewayException("Failed to parse media analysis response")
    }

    override suspend fun edit(request: MediaEditRequest): Pair<String?, List<GeneratedImage>> =
        editOrGenerate(request.instruction, request.model, request.items)

    override suspend fun generate(instruction: String, model: String): Pair<String?, List<GeneratedImage>> =
        editOrGenerate(instruction, model, emptyList())

    /**
     * Shared by edit and generate; generate passes an empty list, so its body has no images key.
     */
    private suspend fun editOrGenerate(
        instruction: String,
        model: String,
        items: List<MediaInput>
    ): Pair<String?, List<GeneratedImage>> {
        val token = tokenProvider()?.takeIf { it.isNotBlank() } ?: throw MediaAuthRequiredException()
        val body = buildJsonObject {
            put("instruction", JsonPrimitive(instruction))
            put("model", JsonPrimitive(model))
            if (items.isNotEmpty()) put("images", buildJsonArray { items.forEach { add(JsonPrimitive(it.toDataUri())) } })
        }
        val response = post("/v1/chat/edit-image", body, token)
        response.throwIfError("Image editing/generation", "Image editing/generation requires an active subscription.")
        val payload = parseJsonObject(response.bodyText)
        val images = parseImages(payload)
        // An empty image list counts as failure even if the server sent text, and that text is put
        // into the message.
        if (images.isEmpty()) throw MediaGatewayException("Image model returned no images. Text response: ${payload.string("text").orEmpty()}")
        return payload.string("text") to images
    }

    private suspend fun post(path: String, body: JsonObject, token: String): GatewayHttpResponse {
        val request = Request.Builder()
            .url(baseUrlProvider().trimEnd('/') + path)
            .header("Authorization", "Bearer $token")
            .header("Content-Type", "application/json")
            .post(mediaJson.encodeToString(JsonObject.serializer(), body).toRequestBody(mediaJsonMediaType))
            .build()
        // The blocking execute runs on Dispatchers.IO, and use closes the response. A missing body
        // becomes "", which parseJsonObject then rejects.
        return withContext(Dispatchers.IO) {
            callFactory.newCall(request).execute().use {
                GatewayHttpResponse(it.code, it.body?.string().orEmpty())
            }
        }
    }

    /**
     * Non-primitive entries and entries whose base64 fails to decode are dropped silently rather
     * than failing the call.
     */
    private fun parseImages(payload: JsonObject): List<GeneratedImage> = (payload["images"] as? JsonArray).orEmpty().mapNotNull { element ->
        val raw = runCatching { element as? JsonPrimitive }.getOrNull()?.content ?: return@mapNotNull null
        // Entries are data URIs; fall back to PNG when no MIME type is given.
        val mime = raw.substringAfter("data:", "").substringBefore(';').ifBlank { "image/png" }
        // Without a "base64," marker, the whole string is decoded as base64.
        val data = runCatching { Base64.getDecoder().decode(raw.substringAfter("base64,", raw)) }.getOrNull()
        data?.let { GeneratedImage(it, mime) }
    }

    /**
     * Unparseable text and valid JSON that is not an object, such as an array, both raise the same
     * exception.
     */
    private fun parseJsonObject(text: String): JsonObject = runCatching { mediaJson.parseToJsonElement(text) }
        .getOrNull() as? JsonObject ?: throw MediaGatewayException("Failed to parse server response")

    private fun GatewayHttpResponse.throwIfError(action: String, subscriptionMessage: String) {
        if (code in 200..299) return
        // 401 means re-authentication and 403 uses the caller's subscription wording. 429 and
        // every other status carry the code in the exception.
        when (code) {
            401 -> throw MediaAuthRequiredException()
            403 -> throw MediaGatewayException(subscriptionMessage, code)
            429 -> throw MediaGatewayException("$action hit a usage limit. Try again later.", code)
            else -> throw MediaGatewayException("$action failed (server error $code)", code)
        }
    }

    private data class GatewayHttpResponse(val code: Int, val bodyText: String)
}
