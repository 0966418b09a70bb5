/*
 * Double A2UiStoredValue, serialized as a JSON number; asString uses Kotlin formatting, so 3.0
 * gives "3.0".
 */
package com.garlalin.agent.android.a2ui

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

internal data class A2UiDoubleValue(val value: Double) : A2UiStoredValue {
  override fun toJsonElement(): JsonElement = JsonPrimitive(value)

  override fun asString(): String = value.toString()
}
