/*
 * Fetches a device's pending channel messages over HTTP and turns the JSON reply into
 * PendingChannelMessage values. fetchPendingMessages sends an authenticated GET through the
 * injected call factory and wraps any exception from the network, the status check or the JSON
 * parsing in a failed Result. A success body is mapped element by element with
 * toPendingChannelMessage, and an error body goes to parseError for its message.
 */
package com.garlalin.agent.android.tools

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

/** Fetches pending channel messages for a device over HTTP. */
class OkHttpChannelInboxService(
    private val callFactory: Call.Factory = OkHttpClient(),
) : ChannelInboxService {
    /**
     * Ignoring unknown keys lets the server add fields without breaking parsing.
     */
    private val json = Json { ignoreUnknownKeys = true }

    override suspend fun fetchPendingMessages(
        baseUrl: String,
        authToken: String,
        deviceId: String,
    ): Result<List<PendingChannelMessage>> = runCatching {
        val url = baseUrl.trimEnd('/') + "/v1/channels/pending/" + deviceId.trim()
        val request = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $authToken")
            .get()
            .build()

        val response = callFactory.newCall(request).execute()
        response.use { resp ->
            val body = resp.body?.string().orEmpty()
            // Thrown inside use, so the response is still closed, and runCatching turns this into
            // a failed Result.
            if (!resp.isSuccessful) throw IllegalStateException(parseError(body, resp.code))
            if (body.isBlank()) return@use emptyList()
            val root = json.parseToJsonElement(body).jsonObject
            // A missing "messages" key yields an empty list, but a non-array value throws and
            // fails the whole fetch.
            val msgs = root["messages"]?.jsonArray ?: return@use emptyList()
            msgs.map { el -> toPendingChannelMessage(el.jsonObject) }
        }
    }

    /**
     * Each field tries the snake_case key first, then camelCase. A non-primitive value throws and
     * fails the fetch.
     */
    private fun toPendingChannelMessage(obj: JsonObject): PendingChannelMessage = PendingChannelMessage(
        id = obj["id"]?.jsonPrimitive?.contentOrNull ?: obj["id"]?.jsonPrimitive?.intOrNull?.toString().orEmpty(),
        channelId = obj["channel_id"]?.jsonPrimitive?.contentOrNull
            ?: obj["channelId"]?.jsonPrimitive?.contentOrNull
            .orEmpty(),
        senderId = obj["sender_id"]?.jsonPrimitive?.contentOrNull
            ?: obj["senderId"]?.jsonPrimitive?.contentOrNull
            .orEmpty(),
        senderName = obj["sender_name"]?.jsonPrimitive?.contentOrNull
            ?: obj["senderName"]?.jsonPrimitive?.contentOrNull,
        text = obj["text"]?.jsonPrimitive?.contentOrNull.orEmpty(),
        subject = obj["subject"]?.jsonPrimitive?.contentOrNull,
        createdAt = obj["created_at"]?.jsonPrimitive?.contentOrNull
            ?: obj["createdAt"]?.jsonPrimitive?.contentOrNull,
    )

    private fun parseError(body: String, code: Int): String {
        // An unparsable body or a missing "error" key falls back to the generic text, e.g.
        // "Request failed (HTTP 503)".
        val parsed = runCatching { json.parseToJsonElement(body).jsonObject["error"]?.jsonPrimitive?.contentOrNull }.getOrNull()
        return parsed ?: "Request failed (HTTP $code)"
    }
}
