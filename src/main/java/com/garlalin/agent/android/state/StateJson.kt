/*
 * Lenient readers that turn a possibly missing JSON element into a typed value. Each returns null,
 * or an empty list, instead of throwing when the element is absent, the wrong kind or unparsable.
 */
package com.garlalin.agent.android.state

import java.time.Instant
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

// Lenient JSON readers shared by the stores of this package.

internal fun kotlinx.serialization.json.JsonElement?.stringOrNull(): String? =
    runCatching { this?.jsonPrimitive?.contentOrNull }.getOrNull()

/**
 * Parses the text, so a quoted "1.5" also reads as 1.5.
 */
internal fun kotlinx.serialization.json.JsonElement?.doubleOrNull(): Double? =
    runCatching { this?.jsonPrimitive?.contentOrNull?.toDoubleOrNull() }.getOrNull()

/**
 * Only lowercase true or false count; "yes" or 1 give null.
 */
internal fun kotlinx.serialization.json.JsonElement?.booleanOrNull(): Boolean? =
    runCatching { this?.jsonPrimitive?.contentOrNull?.toBooleanStrictOrNull() }.getOrNull()

internal fun JsonElement?.intOrNull(): Int? = runCatching { this?.jsonPrimitive?.contentOrNull?.toIntOrNull() }.getOrNull()

internal fun JsonElement?.longOrNull(): Long? =
  runCatching { this?.jsonPrimitive?.contentOrNull?.toLongOrNull() }.getOrNull()

/**
 * Needs ISO-8601 instant text; anything else gives null.
 */
internal fun JsonElement?.instantOrNull(): Instant? {
    return runCatching {
        this?.jsonPrimitive?.contentOrNull?.let(Instant::parse)
    }.getOrNull()
}

/**
 * JSON nulls inside the array are dropped, but a nested array or object makes the whole result
 * empty.
 */
internal fun JsonElement?.stringList(): List<String> = runCatching { this?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull } }.getOrNull().orEmpty()
