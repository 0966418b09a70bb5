/*
 * Declares storage of scheduled notification records keyed by string id: upsert, fetch, list and
 * remove.
 */
package com.garlalin.agent.android.state

interface NotificationStore {
    fun upsert(record: ScheduledNotificationRecord)

    fun get(id: String): ScheduledNotificationRecord?

    fun list(): List<ScheduledNotificationRecord>

    fun remove(id: String): Boolean
}
