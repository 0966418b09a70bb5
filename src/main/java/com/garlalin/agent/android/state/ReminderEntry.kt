/*
 * Reminder record whose completion is tracked only by completedAt being set.
 */
package com.garlalin.agent.android.state

import java.time.Instant

data class ReminderEntry(
    val id: String,
    val title: String,
    val dueDate: String? = null,
    val createdAt: String = Instant.now().toString(),
    val completedAt: String? = null,
    val notificationId: String? = null,
) {
    /**
     * Computed on each read, not stored.
     */
    val isCompleted: Boolean get() = completedAt != null
}
