/*
 * Common contract for stored values: a string form and a JSON form.
 */
package com.garlalin.agent.android.a2ui

import kotlinx.serialization.json.JsonElement

sealed interface A2UiStoredValue {
    fun asString(): String
    fun toJsonElement(): JsonElement
}
