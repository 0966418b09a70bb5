package com.garlalin.agent.android.tools

import com.garlalin.agent.android.state.ScheduledTaskEntry

/**
 * Storage-independent operations on scheduled tasks; cancel reports whether a task was removed and
 * cancelAll how many.
 */
interface ScheduledTaskService {
  fun list(): List<ScheduledTaskEntry>
  fun schedule(entry: ScheduledTaskEntry): ScheduledTaskEntry?
  fun update(entry: ScheduledTaskEntry): ScheduledTaskEntry?
  fun cancel(taskId: String): Boolean
  fun cancelAll(): Int
}
