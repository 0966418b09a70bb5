package com.garlalin.agent.android.state

import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Yields null instead of throwing when the element is missing, an object or array, or JSON null;
 * runCatching absorbs the jsonPrimitive cast failure.
 */
internal fun kotlinx.serialization.json.JsonElement?.stringOrNull(): String? =
    runCatching { this?.jsonPrimitive?.contentOrNull }.getOrNull()

internal fun kotlinx.serialization.json.JsonElement?.doubleOrNull(): Double? =
    runCatching { this?.jsonPrimitive?.contentOrNull?.toDoubleOrNull() }.getOrNull()

/**
 * Strict parse: only "true" or "false" match, so "1" or "TRUE" give null.
 */
internal fun kotlinx.serialization.json.JsonElement?.booleanOrNull(): Boolean? =
    runCatching { this?.jsonPrimitive?.contentOrNull?.toBooleanStrictOrNull() }.getOrNull()
