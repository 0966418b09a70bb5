/*
 * Implements ScheduledTaskService without keeping tasks: schedule and update return null rather
 * than the entry, list is empty, cancel returns false and cancelAll returns 0.
 */
package com.garlalin.agent.android.tools

import com.garlalin.agent.android.state.ScheduledTaskEntry

class NoOpScheduledTaskService : ScheduledTaskService {
    override fun schedule(entry: ScheduledTaskEntry): ScheduledTaskEntry? = null

    override fun list(): List<ScheduledTaskEntry> = emptyList()

    override fun cancel(taskId: String): Boolean = false

    override fun cancelAll(): Int = 0

    override fun update(entry: ScheduledTaskEntry): ScheduledTaskEntry? = null
}
