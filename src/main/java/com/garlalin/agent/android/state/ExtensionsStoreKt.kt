@file:JvmName("ExtensionsStoreKt")

package com.garlalin.agent.android.state

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Any parse failure, including a non-primitive element, yields null rather than throwing.
 */
private fun JsonElement?.stringOrNull(): String? = runCatching {
    this?.jsonPrimitive?.contentOrNull
}.getOrNull()

/**
 * Only exact "true" or "false" parse; "yes", "1" or other text become null.
 */
private fun JsonElement?.booleanOrNull(): Boolean? = runCatching {
    this?.jsonPrimitive?.contentOrNull?.toBooleanStrictOrNull()
}.getOrNull()

/**
 * Non-integer or out-of-range text becomes null instead of throwing.
 */
private fun JsonElement?.intOrNull(): Int? = runCatching {
    this?.jsonPrimitive?.contentOrNull?.toIntOrNull()
}.getOrNull()

private const val MAX_AUTO_ACTIVE_SKILLS = 3
