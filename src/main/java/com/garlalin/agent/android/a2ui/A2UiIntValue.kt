package com.garlalin.agent.android.a2ui

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/**
 * Stored whole number, such as a stepper's count; serializes as a JSON number.
 */
internal data class A2UiIntValue(val value: Int) : A2UiStoredValue {
  /**
   * JSON number, so a count of 3 reaches the agent as 3, not "3".
   */
  override fun toJsonElement(): JsonElement = JsonPrimitive(value)

  override fun asString(): String = value.toString()
}
