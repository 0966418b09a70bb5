/*
 * Task states; ScheduledTaskUiItem is Active unless given Completed.
 */
package com.garlalin.agent.android.ui.settings

enum class TaskStatus {
    Active,
    Completed
}
