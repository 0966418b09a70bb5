/*
 * Calls the Telegram Bot API's sendMessage and setMessageReaction methods by POSTing JSON to
 * baseUrl/bot<token>/<method>. Each public method builds its JsonObject body and hands it to
 * executeTelegramPost. That function runs the call synchronously on the caller's coroutine context
 * and turns any exception or non-2xx response into Result.failure. On success, each caller maps
 * the Unit result to a human-readable confirmation string.
 */
package com.garlalin.agent.android.tools

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class OkHttpTelegramBotService(
    private val callFactory: Call.Factory = OkHttpClient(),
    private val baseUrl: String = "https://api.telegram.org"
) : TelegramBotService {
    /**
     * One Json instance both parses the caller's keyboard JSON and encodes every request body.
     */
    private val json = Json { ignoreUnknownKeys = true }

    override suspend fun sendMessage(
        token: String,
        chatId: String,
        message: String,
        inlineKeyboardJson: String?,
        threadId: String?
    ): Result<String> {
        val url = baseUrl.trimEnd('/') + "/bot" + token + "/sendMessage"
        val body = buildJsonObject {
            put("chat_id", chatId)
            put("text", message)
            // Markdown parse mode means Telegram interprets formatting characters in the message
            // text.
            put("parse_mode", "Markdown")
            if (!inlineKeyboardJson.isNullOrBlank()) {
                put("reply_markup", buildJsonObject {
                    // The return inside getOrElse exits sendMessage itself, through the inline
                    // builder lambdas. Malformed keyboard JSON therefore yields a failure without
                    // any network call. Valid JSON is inserted as-is, with no check that it is an
                    // array.
                    put("inline_keyboard", runCatching { json.parseToJsonElement(inlineKeyboardJson) }.getOrElse { return Result.failure(it) })
                })
            }
            // A thread id that is not an integer is silently dropped: "42" becomes 42, while "abc"
            // adds no field.
            threadId?.toIntOrNull()?.let { put("message_thread_id", it) }
        }
        return executeTelegramPost(url, body).map { "Message sent to Telegram chat $chatId" }
    }

    override suspend fun setReaction(
        token: String,
        chatId: String,
        messageId: String,
        emoji: String
    ): Result<String> {
        val url = baseUrl.trimEnd('/') + "/bot" + token + "/setMessageReaction"
        val body = buildJsonObject {
            put("chat_id", chatId)
            // A non-numeric messageId is sent as 0 instead of failing locally.
            put("message_id", messageId.toIntOrNull() ?: 0)
            putJsonArray("reaction") {
                addJsonObject {
                    put("type", "emoji")
                    put("emoji", emoji)
                }
            }
        }
        return executeTelegramPost(url, body).map { "Reaction $emoji sent to message $messageId" }
    }

    /**
     * runCatching captures network exceptions and the IllegalStateException below alike, so
     * callers only ever see a Result.
     */
    private fun executeTelegramPost(url: String, body: JsonObject): Result<Unit> = runCatching {
        val request = Request.Builder()
            .url(url)
            .post(json.encodeToString(JsonObject.serializer(), body).toRequestBody("application/json".toMediaType()))
            .build()
        callFactory.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                val errBody = response.body?.string()
                // A missing error body leaves just the status code in the message, for example
                // "Telegram API error (400): ".
                throw IllegalStateException("Telegram API error (${response.code}): ${errBody ?: ""}")
            }
        }
    }
}
