/*
 * One skill's display and toggle data; triggers default to empty.
 */
package com.garlalin.agent.android.ui

data class SkillManagementItem(
    val name: String,
    val description: String,
    val isEnabled: Boolean,
    val triggers: List<String> = emptyList()
)
