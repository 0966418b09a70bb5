/*
 * Fetches channel status, chats, messages and media from an HTTP backend and turns the replies
 * into ChannelConnectionStatus, ChannelChat, ChannelMessage and DownloadedChannelMedia values. The
 * JSON methods build a GET or POST Request carrying a bearer Authorization header against the base
 * URL with trailing slashes trimmed, and send it through executeJsonRequest. They then map the
 * parsed object inside mapCatching, so a malformed reply becomes a failed Result instead of a
 * thrown exception. The media download skips executeJsonRequest because its body is raw bytes and
 * its metadata comes from response headers. Every call uses the blocking execute(), on whatever
 * thread the suspending caller runs.
 */
package com.garlalin.agent.android.tools

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Content type for the JSON body sent by markTelegramUserChatRead.
 */
private val JSON_MEDIA_TYPE = "application/json".toMediaType()

/**
 * Any Call.Factory can be passed in. The default builds a new OkHttpClient for each service
 * instance.
 */
class OkHttpChannelReadService(
    private val callFactory: Call.Factory = OkHttpClient()
) : ChannelReadService {
    // One parser instance, used for both success bodies and error bodies.
    private val json = Json { ignoreUnknownKeys = true }

    // A missing or non-boolean "connected" value gives false, and a missing or null "displayName"
    // gives null.
    override suspend fun getTelegramUserStatus(baseUrl: String, authToken: String): Result<ChannelConnectionStatus> {
        return executeJsonRequest(
            request = Request.Builder()
                .url("${baseUrl.trimEnd('/')}/v1/channels/telegram-user/status")
                .header("Authorization", "Bearer $authToken")
                .get()
                .build()
        ).mapCatching { payload ->
            ChannelConnectionStatus(
                connected = payload["connected"]?.jsonPrimitive?.booleanOrNull ?: false,
                displayName = payload["displayName"]?.jsonPrimitive?.contentOrNull
            )
        }
    }

    // The limit is put into the query string as a plain integer. A reply without a "chats" array
    // yields an empty list, while an array element that is not an object makes jsonObject throw,
    // which mapCatching turns into a failure.
    override suspend fun listTelegramUserChats(
        baseUrl: String,
        authToken: String,
        limit: Int
    ): Result<List<ChannelChat>> {
        return executeJsonRequest(
            request = Request.Builder()
                .url("${baseUrl.trimEnd('/')}/v1/channels/telegram-user/chats?limit=$limit")
                .header("Authorization", "Bearer $authToken")
                .get()
                .build()
        ).mapCatching { payload ->
            payload["chats"]?.jsonArray?.map { element ->
                val obj = element.jsonObject
                // Each field accepts alternate keys. For example,
                // {"title":"Team","unread_count":3} gives name "Team", type "private" and
                // unreadCount 3, and an object with neither name nor title is named "Unknown".
                ChannelChat(
                    id = obj["id"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                    name = obj["name"]?.jsonPrimitive?.contentOrNull
                        ?: obj["title"]?.jsonPrimitive?.contentOrNull ?: "Unknown",
                    type = obj["type"]?.jsonPrimitive?.contentOrNull ?: "private",
                    unreadCount = obj["unreadCount"]?.jsonPrimitive?.intOrNull
                        ?: obj["unread_count"]?.jsonPrimitive?.intOrNull ?: 0
                )
            } ?: emptyList()
        }
    }

    // chatId goes through encodeQuery before being placed in the query string, while limit is
    // inserted as is.
    override suspend fun readTelegramUserMessages(
        baseUrl: String,
        authToken: String,
        chatId: String,
        limit: Int
    ): Result<List<ChannelMessage>> {
        return executeJsonRequest(
            request = Request.Builder()
                .url("${baseUrl.trimEnd('/')}/v1/channels/telegram-user/messages?chatId=${chatId.encodeQuery()}&limit=$limit")
                .header("Authorization", "Bearer $authToken")
                .get()
                .build()
        ).mapCatching { payload ->
            payload["messages"]?.jsonArray?.map { element ->
                val obj = element.jsonObject
                // Each field tries the camelCase key first and then the snake_case key. Without
                // either, id, text and date become empty strings, the flags become false, and
                // mediaType, fileName, fileSize and duration stay null. A fileSize beyond the Int
                // range also comes out null, because intOrNull rejects it.
                ChannelMessage(
                    id = obj["id"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                    senderName = obj["senderName"]?.jsonPrimitive?.contentOrNull
                        ?: obj["sender_name"]?.jsonPrimitive?.contentOrNull ?: "Unknown",
                    text = obj["text"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                    date = obj["date"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                    isOutgoing = obj["isOutgoing"]?.jsonPrimitive?.booleanOrNull
                        ?: obj["is_outgoing"]?.jsonPrimitive?.booleanOrNull ?: false,
                    hasMedia = obj["hasMedia"]?.jsonPrimitive?.booleanOrNull
                        ?: obj["has_media"]?.jsonPrimitive?.booleanOrNull ?: false,
                    mediaType = obj["mediaType"]?.jsonPrimitive?.contentOrNull
                        ?: obj["media_type"]?.jsonPrimitive?.contentOrNull,
                    fileName = obj["fileName"]?.jsonPrimitive?.contentOrNull
                        ?: obj["file_name"]?.jsonPrimitive?.contentOrNull,
                    fileSize = obj["fileSize"]?.jsonPrimitive?.intOrNull
                        ?: obj["file_size"]?.jsonPrimitive?.intOrNull,
                    duration = obj["duration"]?.jsonPrimitive?.intOrNull,
                    isVoice = obj["isVoice"]?.jsonPrimitive?.booleanOrNull
                        ?: obj["is_voice"]?.jsonPrimitive?.booleanOrNull ?: false
                )
            } ?: emptyList()
        }
    }

    // The reply content is thrown away by map { }, but the body must still parse as a JSON object,
    // or the call fails.
    override suspend fun markTelegramUserChatRead(
        baseUrl: String,
        authToken: String,
        chatId: String
    ): Result<Unit> {
        return executeJsonRequest(
            request = Request.Builder()
                .url("${baseUrl.trimEnd('/')}/v1/channels/telegram-user/mark-read")
                .header("Authorization", "Bearer $authToken")
                .post("""{"chatId":"${escapeJson(chatId)}"}""".toRequestBody(JSON_MEDIA_TYPE))
                .build()
        ).map { }
    }

    // Returns raw bytes rather than JSON, so it handles status, headers and body itself inside its
    // own runCatching.
    override suspend fun downloadTelegramUserMedia(
        baseUrl: String,
        authToken: String,
        chatId: String,
        messageId: String
    ): Result<DownloadedChannelMedia> {
        return runCatching {
            val request = Request.Builder()
                .url("${baseUrl.trimEnd('/')}/v1/channels/telegram-user/media?chatId=${chatId.encodeQuery()}&messageId=${messageId.encodeQuery()}")
                .header("Authorization", "Bearer $authToken")
                .get()
                .build()
            // use closes the response on both the success path and the error path.
            callFactory.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    // On failure the raw body text becomes the error message as is, unlike
                    // parseError. An empty or blank body falls back to the HTTP code, for example
                    // "Request failed (HTTP 404)".
                    val body = response.body?.string().orEmpty()
                    error(if (body.isBlank()) "Request failed (HTTP ${response.code})" else body)
                }
                // A missing or blank X-File-Name header gives the fixed name "channel_media.bin".
                val fileName = response.header("X-File-Name").takeIf { !it.isNullOrBlank() } ?: "channel_media.bin"
                // X-Mime-Type takes priority. Otherwise parameters are stripped from Content-Type,
                // so "image/jpeg; q=1" gives "image/jpeg", and with neither header the value is
                // the generic binary type.
                val mimeType = response.header("X-Mime-Type").takeIf { !it.isNullOrBlank() }
                    ?: response.header("Content-Type")?.substringBefore(';')?.takeIf { it.isNotBlank() }
                    ?: "application/octet-stream"
                // The whole body is read into memory, and a missing body gives an empty array.
                DownloadedChannelMedia(
                    bytes = response.body?.bytes() ?: ByteArray(0),
                    fileName = fileName,
                    mimeType = mimeType
                )
            }
        }
    }

    // The channelId is encoded into the URL path. Compared with the Telegram user chats, the
    // parsing here reads only the camelCase unreadCount, has no title fallback, and defaults type
    // to "chat".
    override suspend fun listRegisteredChannelChats(
        baseUrl: String,
        authToken: String,
        channelId: String,
        limit: Int
    ): Result<List<ChannelChat>> {
        return executeJsonRequest(
            request = Request.Builder()
                .url("${baseUrl.trimEnd('/')}/v1/channels/history/${channelId.encodeQuery()}?limit=$limit")
                .header("Authorization", "Bearer $authToken")
                .get()
                .build()
        ).mapCatching { payload ->
            payload["chats"]?.jsonArray?.map { element ->
                val obj = element.jsonObject
                ChannelChat(
                    id = obj["id"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                    name = obj["name"]?.jsonPrimitive?.contentOrNull ?: "Unknown",
                    type = obj["type"]?.jsonPrimitive?.contentOrNull ?: "chat",
                    unreadCount = obj["unreadCount"]?.jsonPrimitive?.intOrNull ?: 0
                )
            } ?: emptyList()
        }
    }

    // Uses the same path as listRegisteredChannelChats, adds chatId as a query parameter, and
    // reads "messages" from the reply.
    override suspend fun readRegisteredChannelMessages(
        baseUrl: String,
        authToken: String,
        channelId: String,
        chatId: String,
        limit: Int
    ): Result<List<ChannelMessage>> {
        return executeJsonRequest(
            request = Request.Builder()
                .url("${baseUrl.trimEnd('/')}/v1/channels/history/${channelId.encodeQuery()}?chatId=${chatId.encodeQuery()}&limit=$limit")
                .header("Authorization", "Bearer $authToken")
                .get()
                .build()
        ).mapCatching { payload ->
            payload["messages"]?.jsonArray?.map { element ->
                val obj = element.jsonObject
                // date falls back from "date" to "created_at" and then to an empty string.
                // hasMedia is always false here, and no media fields are read.
                ChannelMessage(
                    id = obj["id"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                    senderName = obj["senderName"]?.jsonPrimitive?.contentOrNull
                        ?: obj["sender_name"]?.jsonPrimitive?.contentOrNull ?: "Unknown",
                    text = obj["text"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                    date = obj["date"]?.jsonPrimitive?.contentOrNull
                        ?: obj["created_at"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                    isOutgoing = obj["isOutgoing"]?.jsonPrimitive?.booleanOrNull
                        ?: obj["is_outgoing"]?.jsonPrimitive?.booleanOrNull ?: false,
                    hasMedia = false
                )
            } ?: emptyList()
        }
    }

    // The body is read to a string before the status check so that an error reply can be parsed.
    // Network errors, non-2xx codes and bodies that are not JSON objects all end up as a failed
    // Result.
    private fun executeJsonRequest(request: Request): Result<JsonObject> {
        return runCatching {
            callFactory.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                if (!response.isSuccessful) error(parseError(body, response.code))
                json.parseToJsonElement(body).jsonObject
            }
        }
    }

    // Returns the string "error" field of a JSON error body. A body that is empty, is not JSON or
    // has no such field falls back to a message that includes the HTTP code.
    private fun parseError(body: String, code: Int): String {
        return runCatching {
            json.parseToJsonElement(body).jsonObject["error"]?.jsonPrimitive?.contentOrNull
        }.getOrNull() ?: "Request failed (HTTP $code)"
    }
}
