package com.garlalin.agent.android.a2ui

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/**
 * Stored text, such as a text field's input; serializes as a JSON string.
 */
internal data class A2UiStringValue(val value: String) : A2UiStoredValue {
  /**
   * Always a JSON string, even for numeric text, so "3" stays quoted.
   */
  override fun toJsonElement(): JsonElement = JsonPrimitive(value)

  override fun asString(): String = value
}
