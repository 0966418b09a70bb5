@file:JvmName("ScriptedToolStoreKt")

package com.garlalin.agent.android.state

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

/**
 * Leading and trailing whitespace is dropped, then each other character outside letters, digits,
 * underscore and hyphen becomes an underscore, so "my tool!" gives "my_tool_".
 */
internal fun sanitizeName(name: String): String = name.trim().replace(Regex("[^a-zA-Z0-9_-]"), "_")

/**
 * Any element that is not a primitive, including an array or object, yields null instead of
 * throwing.
 */
internal fun JsonElement?.stringOrNull(): String? = runCatching { this?.jsonPrimitive?.contentOrNull }.getOrNull()

internal fun JsonElement?.intOrNull(): Int? = runCatching { this?.jsonPrimitive?.contentOrNull?.toIntOrNull() }.getOrNull()

internal fun JsonElement?.booleanOrNull(): Boolean? = runCatching {
    this?.jsonPrimitive?.contentOrNull?.toBooleanStrictOrNull()
}.getOrNull()

/**
 * Non-array input gives an empty list; JSON null items are skipped.
 */
internal fun JsonElement?.stringList(): List<String> = runCatching { this?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull } }.getOrNull().orEmpty()
