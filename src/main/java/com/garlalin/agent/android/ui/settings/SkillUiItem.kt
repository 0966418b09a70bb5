/*
 * A skill row for settings; triggers default to an empty list.
 */
package com.garlalin.agent.android.ui.settings

data class SkillUiItem(
    val name: String,
    val description: String,
    val isEnabled: Boolean,
    val triggers: List<String> = emptyList()
)
