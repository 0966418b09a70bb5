/*
 * Contract for scheduling a titled notification after a delay in seconds, listing the scheduled
 * ones and cancelling one by its id.
 */
package com.garlalin.agent.android.tools

import com.garlalin.agent.android.state.ScheduledNotificationRecord

interface NotificationService {
    /**
     * notificationId defaults to null, and overriding implementations inherit that default.
     */
    fun schedule(title: String, body: String, delaySeconds: Int, notificationId: String? = null): ScheduledNotificationRecord?

    fun list(): List<ScheduledNotificationRecord>

    fun cancel(notificationId: String): Boolean
}
