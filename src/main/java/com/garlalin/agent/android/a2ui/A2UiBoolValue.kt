/*
 * Boolean A2UiStoredValue, serialized as a JSON boolean and rendered as "true" or "false".
 */
package com.garlalin.agent.android.a2ui

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

internal data class A2UiBoolValue(val value: Boolean) : A2UiStoredValue {
  override fun toJsonElement(): JsonElement = JsonPrimitive(value)

  override fun asString(): String = value.toString()
}
