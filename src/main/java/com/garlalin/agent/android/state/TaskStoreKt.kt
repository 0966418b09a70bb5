package com.garlalin.agent.android.state

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

private fun JsonElement?.stringOrNull(): String? {
    return try {
        // Yields null for a missing element, JSON null, or any non-primitive element such as an
        // object or array.
        this?.jsonPrimitive?.contentOrNull
    } catch (e: Throwable) {
        null
    }
}
