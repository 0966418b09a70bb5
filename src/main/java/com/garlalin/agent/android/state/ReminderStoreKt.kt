@file:JvmName("ReminderStoreKt")

package com.garlalin.agent.android.state

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

// Primitive content of the element, or null when it is missing, not a primitive, or JSON null.
private fun JsonElement?.stringOrNull(): String? = try {
    // Throws IllegalArgumentException for objects and arrays, which the catch below turns into
    // null.
    this?.jsonPrimitive?.contentOrNull
} catch (e: Throwable) {
    null
}
