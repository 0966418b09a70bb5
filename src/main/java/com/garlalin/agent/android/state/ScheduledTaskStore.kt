/*
 * Storage contract for scheduled task entries, looked up and removed by their id.
 */
package com.garlalin.agent.android.state

interface ScheduledTaskStore {
  fun get(id: String): ScheduledTaskEntry?
  fun list(): List<ScheduledTaskEntry>
  fun upsert(entry: ScheduledTaskEntry)
  fun remove(id: String): Boolean
  fun clear()
}
