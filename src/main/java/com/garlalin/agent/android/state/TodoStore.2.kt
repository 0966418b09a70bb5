package com.garlalin.agent.android.state

import java.time.Instant
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Yields null for a missing value, JSON null, or a non-primitive element, since jsonPrimitive
 * throws on objects and arrays.
 */
private fun JsonElement?.stringOrNull(): String? = runCatching { this?.jsonPrimitive?.contentOrNull }.getOrNull()

/**
 * Also yields null when the text is not an ISO-8601 instant, because Instant.parse throws.
 */
private fun JsonElement?.instantOrNull(): Instant? = runCatching {
    this?.jsonPrimitive?.contentOrNull?.let(Instant::parse)
}.getOrNull()
