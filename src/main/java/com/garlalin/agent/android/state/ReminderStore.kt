/*
 * Contract for saving reminders, listing open ones, completing by id and fetching by id.
 */
package com.garlalin.agent.android.state

/**
 * Store for reminders.
 */
interface ReminderStore {
    fun create(reminder: ReminderEntry): ReminderEntry
    fun listIncomplete(): List<ReminderEntry>
    fun complete(id: String): ReminderEntry?
    fun get(id: String): ReminderEntry?
}
