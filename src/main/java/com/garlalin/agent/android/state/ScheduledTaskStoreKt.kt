@file:JvmName("ScheduledTaskStoreKt")

package com.garlalin.agent.android.state

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Returns null instead of throwing when the element is missing, JSON null, or not a primitive
 * (object or array).
 */
internal fun JsonElement?.stringOrNull(): String? = runCatching { this?.jsonPrimitive?.contentOrNull }.getOrNull()

/**
 * Non-numeric or out-of-range text such as "12.5" or a value past Long.MAX_VALUE yields null.
 */
internal fun JsonElement?.longOrNull(): Long? =
  runCatching { this?.jsonPrimitive?.contentOrNull?.toLongOrNull() }.getOrNull()
