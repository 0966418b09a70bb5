/*
 * Calendar implementation with no backing store: read and write checks are false, upcoming
 * listings are empty, and event creation returns null.
 */
package com.garlalin.agent.android.tools

import java.time.Instant

class NoOpCalendarService : CalendarService {
    override fun listUpcoming(daysAhead: Int, limit: Int): List<CalendarEventEntry> = emptyList()
    override fun createEvent(title: String, startDate: Instant, endDate: Instant): CalendarEventEntry? = null
    override fun canRead(): Boolean = false
    override fun canWrite(): Boolean = false
}
