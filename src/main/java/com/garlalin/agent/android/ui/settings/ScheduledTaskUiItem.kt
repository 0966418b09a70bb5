/*
 * One scheduled task for the settings list; unless given, it is Active, non-repeating and has no
 * timestamps.
 */
package com.garlalin.agent.android.ui.settings

data class ScheduledTaskUiItem(
    val id: String,
    val name: String,
    val schedule: String,
    val task: String,
    val isEnabled: Boolean,
    val status: TaskStatus = TaskStatus.Active,
    val repeat: TaskRepeat = TaskRepeat.None,
    val nextFireAt: String? = null,
    val firedAt: String? = null,
    val createdAt: String? = null
)
