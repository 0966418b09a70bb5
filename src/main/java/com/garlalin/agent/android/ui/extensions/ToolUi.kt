package com.garlalin.agent.android.ui.extensions

/** One tool row of the extensions hub's tools tab. */
data class ToolUi(val name: String, val description: String, val isEnabled: Boolean)
