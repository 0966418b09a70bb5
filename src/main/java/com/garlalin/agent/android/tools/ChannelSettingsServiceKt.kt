package com.garlalin.agent.android.tools

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Serialises the object as a JSON request body with the application/json media type.
 */
internal fun JsonObject.toRequestBody(): RequestBody =
    Json.encodeToString(JsonObject.serializer(), this).toRequestBody("application/json".toMediaType())
