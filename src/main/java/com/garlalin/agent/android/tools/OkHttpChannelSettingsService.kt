/*
 * Wraps a channel-settings HTTP API behind ChannelSettingsService. Each public method builds an
 * OkHttp request against baseUrl with a bearer Authorization header and passes it to
 * executeJsonRequest. That helper runs the call, turns non-2xx responses into failed Results
 * carrying the server's error text, and parses the body into a JsonObject. Each method then maps
 * that object to its return type inside the Result, so parse errors in that mapping also come back
 * as failures rather than thrown exceptions. The only state kept between calls is the shared call
 * factory and Json parser, so the Telegram user auth calls enforce no step order on the client
 * side.
 */
package com.garlalin.agent.android.tools

import com.garlalin.agent.android.state.AndroidChannelConfig
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import kotlin.io.use

/**
 * Only newCall is used on callFactory, so any Call.Factory can replace the default client.
 */
class OkHttpChannelSettingsService(
    private val callFactory: Call.Factory = OkHttpClient(),
) : ChannelSettingsService {
    private val json = Json {
        ignoreUnknownKeys = true
    }

    override suspend fun registerChannel(
        baseUrl: String,
        authToken: String,
        deviceId: String,
        config: AndroidChannelConfig,
    ): Result<String> {
        val endpoint = baseUrl.trimEnd('/') + "/v1/channels/register"
        val request = Request.Builder()
            .url(endpoint)
            .header("Authorization", "Bearer $authToken")
            .post(
                buildJsonObject {
                    put("channelId", config.id)
                    put("deviceId", deviceId)
                    put("channelType", config.type.wireName)
                    put("channelName", config.name)
                    put(
                        "credentials",
                        buildJsonObject {
                            // Sorting gives the credentials object a stable key order, so the same
                            // config always produces the same request body.
                            config.credentials.toSortedMap().forEach { (key, value) ->
                                put(key, value)
                            }
                        }
                    )
                }.toRequestBody()
            )
            .build()

        // The id is taken from "channelId", then "id", then config.id. A blank response body
        // becomes an empty object and falls through to config.id. A non-primitive value throws
        // inside mapCatching and becomes a failure.
        return executeJsonRequest(request).mapCatching { payload ->
            payload["channelId"]?.jsonPrimitive?.contentOrNull
                ?: payload["id"]?.jsonPrimitive?.contentOrNull
                ?: config.id
        }
    }

    override suspend fun unregisterChannel(
        baseUrl: String,
        authToken: String,
        channelId: String,
    ): Result<Unit> {
        // Only surrounding whitespace is trimmed from channelId before it is appended as the last
        // path segment.
        val endpoint = baseUrl.trimEnd('/') + "/v1/channels/" + channelId.trim()
        val request = Request.Builder()
            .url(endpoint)
            .header("Authorization", "Bearer $authToken")
            .delete()
            .build()

        // The payload is discarded, but a non-blank success body must still parse as a JSON
        // object, or the Result is a failure.
        return executeJsonRequest(request).map { }
    }

    override suspend fun getTelegramUserAvailability(
        baseUrl: String,
        authToken: String,
    ): Result<TelegramUserAvailability> {
        val request = Request.Builder()
            .url(baseUrl.trimEnd('/') + "/v1/channels/telegram-user/available")
            .header("Authorization", "Bearer $authToken")
            .get()
            .build()

        // A missing, null or non-boolean "available" yields false rather than a failure.
        return executeJsonRequest(request).mapCatching { payload ->
            TelegramUserAvailability(
                available = payload["available"]?.jsonPrimitive?.booleanOrNull ?: false,
            )
        }
    }

    override suspend fun startTelegramUserPhoneAuth(
        baseUrl: String,
        authToken: String,
        phone: String,
    ): Result<Unit> {
        val request = Request.Builder()
            .url(baseUrl.trimEnd('/') + "/v1/channels/telegram-user/auth/start")
            .header("Authorization", "Bearer $authToken")
            .post(
                buildJsonObject {
                    put("phone", phone)
                }.toRequestBody()
            )
            .build()
        return executeJsonRequest(request).map { }
    }

    override suspend fun submitTelegramUserCode(
        baseUrl: String,
        authToken: String,
        code: String,
    ): Result<TelegramUserAuthProgress> {
        val request = Request.Builder()
            .url(baseUrl.trimEnd('/') + "/v1/channels/telegram-user/auth/code")
            .header("Authorization", "Bearer $authToken")
            .post(
                buildJsonObject {
                    put("code", code)
                }.toRequestBody()
            )
            .build()
        return executeJsonRequest(request).mapCatching { payload ->
            payload.toTelegramUserAuthProgress()
        }
    }

    override suspend fun submitTelegramUserPassword(
        baseUrl: String,
        authToken: String,
        password: String,
    ): Result<Unit> {
        val request = Request.Builder()
            .url(baseUrl.trimEnd('/') + "/v1/channels/telegram-user/auth/2fa")
            .header("Authorization", "Bearer $authToken")
            .post(
                buildJsonObject {
                    put("password", password)
                }.toRequestBody()
            )
            .build()
        return executeJsonRequest(request).map { }
    }

    override suspend fun startTelegramUserQrAuth(
        baseUrl: String,
        authToken: String,
    ): Result<TelegramUserAuthProgress> {
        val request = Request.Builder()
            .url(baseUrl.trimEnd('/') + "/v1/channels/telegram-user/auth/qr-start")
            .header("Authorization", "Bearer $authToken")
            .post(buildJsonObject { }.toRequestBody())
            .build()
        return executeJsonRequest(request).mapCatching { payload ->
            payload.toTelegramUserAuthProgress()
        }
    }

    override suspend fun checkTelegramUserQrAuth(
        baseUrl: String,
        authToken: String,
    ): Result<TelegramUserAuthProgress> {
        val request = Request.Builder()
            .url(baseUrl.trimEnd('/') + "/v1/channels/telegram-user/auth/qr-check")
            .header("Authorization", "Bearer $authToken")
            .get()
            .build()
        return executeJsonRequest(request).mapCatching { payload ->
            payload.toTelegramUserAuthProgress()
        }
    }

    override suspend fun disconnectTelegramUser(
        baseUrl: String,
        authToken: String,
    ): Result<Unit> {
        val request = Request.Builder()
            .url(baseUrl.trimEnd('/') + "/v1/channels/telegram-user/disconnect")
            .header("Authorization", "Bearer $authToken")
            .delete()
            .build()
        return executeJsonRequest(request).map { }
    }

    /**
     * The body is read before the status check so that error responses can still supply a message
     * to parseError. use closes the response on every path.
     */
    private fun executeJsonRequest(request: Request): Result<JsonObject> = runCatching {
        callFactory.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                // error throws IllegalStateException with the parsed message, and runCatching
                // turns it into Result.failure.
                error(parseError(body, response.code))
            }
            // A blank body becomes an empty object so callers fall back to their defaults. A body
            // that is JSON but not an object, such as an array, throws and fails the Result.
            if (body.isBlank()) JsonObject(emptyMap()) else json.parseToJsonElement(body).jsonObject
        }
    }
    /**
     * Each flag tries its primary key, then an alias, then false. For example, {"success":true}
     * gives connected=true, requires2FA=false and qrUrl=null.
     */
    private fun JsonObject.toTelegramUserAuthProgress(): TelegramUserAuthProgress {
        return TelegramUserAuthProgress(
            connected = this["connected"]?.jsonPrimitive?.booleanOrNull
                ?: this["success"]?.jsonPrimitive?.booleanOrNull
                ?: false,
            requires2FA = this["requires2FA"]?.jsonPrimitive?.booleanOrNull
                ?: this["requiresPassword"]?.jsonPrimitive?.booleanOrNull
                ?: false,
            qrUrl = this["qrUrl"]?.jsonPrimitive?.contentOrNull,
        )
    }
    /**
     * {"error":"bad token"} gives "bad token". A body of "oops", an empty body, or an object
     * without "error" falls back to "Request failed (HTTP 500)" for code 500.
     */
    private fun parseError(body: String, code: Int): String {
        return runCatching {
            json.parseToJsonElement(body).jsonObject["error"]?.jsonPrimitive?.contentOrNull
        }.getOrNull() ?: "Request failed (HTTP $code)"
    }
}
