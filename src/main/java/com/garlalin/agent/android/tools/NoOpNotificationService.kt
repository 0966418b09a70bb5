/*
 * Implements NotificationService without scheduling anything: schedule returns null, list is empty
 * and cancel returns false for any id.
 */
package com.garlalin.agent.android.tools

import com.garlalin.agent.android.state.ScheduledNotificationRecord

class NoOpNotificationService : NotificationService {
    /**
     * Kotlin does not let an override redeclare a default, so notificationId keeps the interface's
     * null default.
     */
    override fun schedule(title: String, body: String, delaySeconds: Int, notificationId: String?): ScheduledNotificationRecord? = null

    override fun list(): List<ScheduledNotificationRecord> = emptyList()

    override fun cancel(notificationId: String): Boolean = false
}
