/*
 * Sends text messages through an HTTP relay by POSTing JSON with a bearer token, using one
 * endpoint for a configured channel and one for a Telegram user chat. Both methods build the
 * request, run it synchronously on the injected Call.Factory, and turn the reply into a short
 * confirmation string that includes the relay's messageId when present. Any thrown error, from the
 * network, from JSON parsing or from a non-2xx status, ends up as a Result failure through
 * runCatching. parseError supplies the failure message.
 */
package com.garlalin.agent.android.tools

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The call factory can be replaced, for example with a fake in tests; the default builds a fresh
 * OkHttpClient.
 */
class OkHttpChannelDispatchService(
    private val callFactory: Call.Factory = OkHttpClient(),
) : ChannelDispatchService {
    private val json = Json { ignoreUnknownKeys = true }

    override suspend fun sendMessage(
        baseUrl: String,
        authToken: String,
        channelId: String,
        message: String,
        recipientId: String?,
    ): Result<String> = runCatching {
        // Trailing slashes are stripped from baseUrl, so a base ending in "/" still joins the path
        // with a single slash.
        val request = Request.Builder()
            .url("${baseUrl.trimEnd('/')}/v1/channels/send")
            .header("Authorization", "Bearer $authToken")
            .post(
                buildJsonObject {
                    put("channelId", channelId)
                    put("text", message)
                    // recipientId is left out of the payload entirely when it is null or blank.
                    recipientId?.takeIf { it.isNotBlank() }?.let { put("recipientId", it) }
                }.toString().toRequestBody("application/json".toMediaType()),
            )
            .build()
        // use closes the response even when error() throws inside the block.
        callFactory.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                // error throws IllegalStateException; runCatching turns it into a failure carrying
                // the parsed message.
                error(parseError(body, response.code))
            }
            // A blank 2xx body counts as success with no messageId, while a body that is not a
            // JSON object throws and becomes a failure.
            val payload = if (body.isBlank()) {
                JsonObject(emptyMap())
            } else {
                json.parseToJsonElement(body).jsonObject
            }
            // A non-blank messageId "abc" yields "Message sent via configured channel (abc)."; a
            // missing, null or blank one drops the parentheses.
            payload["messageId"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
                ?.let { "Message sent via configured channel ($it)." }
                ?: "Message sent via configured channel."
        }
    }

    override suspend fun sendTelegramUserMessage(
        baseUrl: String,
        authToken: String,
        chatId: String,
        message: String,
    ): Result<String> = runCatching {
        val request = Request.Builder()
            .url("${baseUrl.trimEnd('/')}/v1/channels/telegram-user/send")
            .header("Authorization", "Bearer $authToken")
            .post(
                buildJsonObject {
                    put("chatId", chatId)
                    put("text", message)
                }.toString().toRequestBody("application/json".toMediaType()),
            )
            .build()
        callFactory.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                error(parseError(body, response.code))
            }
            val payload = if (body.isBlank()) {
                JsonObject(emptyMap())
            } else {
                json.parseToJsonElement(body).jsonObject
            }
            // Same messageId handling as sendMessage, worded for the Telegram relay.
            payload["messageId"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
                ?.let { "Message sent via Telegram account relay ($it)." }
                ?: "Message sent via Telegram account relay."
        }
    }

    private fun parseError(body: String, code: Int): String =
        runCatching {
            // Uses the body's "error" string when there is one; invalid JSON, a missing or null
            // "error", or a non-primitive one fall back to a status message such as "Request
            // failed (HTTP 502)".
            json.parseToJsonElement(body).jsonObject["error"]?.jsonPrimitive?.contentOrNull
        }.getOrNull() ?: "Request failed (HTTP $code)"
}
