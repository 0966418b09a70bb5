package com.garlalin.agent.android.tools

/**
 * Each capability defaults to a no-op that reports failure or returns null, so unsupplied actions
 * are refused.
 */
data class ScriptedToolDeviceController(
  val readClipboard: () -> String? = { null },
  val setClipboard: (String) -> Boolean = { false },
  val shareText: (String) -> Boolean = { false },
  val openUrl: (String) -> Boolean = { false },
  val performHaptic: (HapticCommand) -> Boolean = { false },
)
