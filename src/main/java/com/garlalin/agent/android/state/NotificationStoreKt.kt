@file:JvmName("NotificationStoreKt")

package com.garlalin.agent.android.state

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Yields null for a missing, JSON-null or non-primitive element.
 */
private fun JsonElement?.stringOrNull(): String? = runCatching {
    this?.jsonPrimitive?.contentOrNull
}.getOrNull()

/**
 * Yields null when the content is absent or is not an integer that fits in a Long.
 */
private fun JsonElement?.longOrNull(): Long? = runCatching {
    this?.jsonPrimitive?.contentOrNull?.toLongOrNull()
}.getOrNull()
