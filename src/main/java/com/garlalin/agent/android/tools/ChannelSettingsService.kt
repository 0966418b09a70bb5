/*
 * Declares the suspend operations a client uses to register or remove channels and to drive a
 * Telegram user login, each reporting its outcome as a Result. It also adds a helper that turns a
 * JsonObject into a JSON request body. Every call takes the base URL and auth token explicitly.
 * The Telegram user methods take no session or flow id, so any state carried between a start call
 * and a later check, code or password call must be kept by the implementation.
 */
package com.garlalin.agent.android.tools

import com.garlalin.agent.android.state.AndroidChannelConfig
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

interface ChannelSettingsService {
    /**
     * Only this method receives the device id and channel config, and its successful result is a
     * String.
     */
    suspend fun registerChannel(
        baseUrl: String,
        authToken: String,
        deviceId: String,
        config: AndroidChannelConfig
    ): Result<String>

    /**
     * Removal is keyed by the channel id alone, with no device id or config.
     */
    suspend fun unregisterChannel(
        baseUrl: String,
        authToken: String,
        channelId: String
    ): Result<Unit>

    suspend fun getTelegramUserAvailability(
        baseUrl: String,
        authToken: String
    ): Result<TelegramUserAvailability>

    suspend fun startTelegramUserQrAuth(
        baseUrl: String,
        authToken: String
    ): Result<TelegramUserAuthProgress>

    suspend fun checkTelegramUserQrAuth(
        baseUrl: String,
        authToken: String
    ): Result<TelegramUserAuthProgress>

    suspend fun startTelegramUserPhoneAuth(
        baseUrl: String,
        authToken: String,
        phone: String
    ): Result<Unit>

    suspend fun submitTelegramUserCode(
        baseUrl: String,
        authToken: String,
        code: String
    ): Result<TelegramUserAuthProgress>

    suspend fun submitTelegramUserPassword(
        baseUrl: String,
        authToken: String,
        password: String
    ): Result<Unit>

    suspend fun disconnectTelegramUser(
        baseUrl: String,
        authToken: String
    ): Result<Unit>
}

/**
 * This encodes with the default Json instance and labels the body application/json. The inner
 * toRequestBody call resolves to okhttp's String extension, not to this function.
 */
internal fun JsonObject.toRequestBody(): RequestBody =
    Json.encodeToString(JsonObject.serializer(), this).toRequestBody("application/json".toMediaType())
