package com.garlalin.agent.android.state

import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

/**
 * Same lenient readers as the settings store: a wrong shape gives null rather than an exception.
 */
private fun JsonElement?.stringOrNull(): String? = runCatching { this?.jsonPrimitive?.contentOrNull }.getOrNull()

private fun JsonElement?.intOrNull(): Int? = runCatching { this?.jsonPrimitive?.content?.toIntOrNull() }.getOrNull()

private fun JsonElement?.doubleOrNull(): Double? =
    runCatching { this?.jsonPrimitive?.content?.toDoubleOrNull() }.getOrNull()

private fun JsonElement?.booleanOrNull(): Boolean? =
    runCatching { this?.jsonPrimitive?.content?.toBooleanStrictOrNull() }.getOrNull()

/**
 * Expects an ISO-8601 instant such as "2020-01-01T00:00:00Z"; a parse failure is caught and gives
 * null.
 */
private fun JsonElement?.instantOrNull(): Instant? = runCatching {
    this?.jsonPrimitive?.contentOrNull?.let(Instant::parse)
}.getOrNull()

/**
 * Gives null for anything that is not a JSON array, including objects and primitives.
 */
private fun JsonElement?.arrayOrNull(): JsonArray? = runCatching { this?.jsonArray }.getOrNull()
