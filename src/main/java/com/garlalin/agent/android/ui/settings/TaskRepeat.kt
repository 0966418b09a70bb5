/*
 * Repeat intervals for scheduled tasks; ScheduledTaskUiItem defaults to None.
 */
package com.garlalin.agent.android.ui.settings

enum class TaskRepeat {
    Hourly,
    Daily,
    Weekly,
    None
}
