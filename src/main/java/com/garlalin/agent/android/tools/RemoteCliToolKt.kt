package com.garlalin.agent.android.tools

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import okhttp3.MediaType.Companion.toMediaType

private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

/**
 * Returns null both for a null element and for any element that is not an object, since jsonObject
 * throws on those.
 */
internal fun JsonElement?.jsonObjectOrNull(): JsonObject? = runCatching { this?.jsonObject }.getOrNull()
