/*
 * Records one versioned change to a scripted tool, with an optional list of changed fields.
 */
package com.garlalin.agent.android.state

data class ScriptedToolChange(
  val version: Int,
  val timestamp: String,
  val summary: String,
  val fieldsChanged: List<String> = emptyList()
)
