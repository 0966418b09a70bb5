/*
 * Calendar access contract: permission checks, listing upcoming events, and creation that may
 * yield null.
 */
package com.garlalin.agent.android.tools

import java.time.Instant

interface CalendarService {
    fun canRead(): Boolean
    fun canWrite(): Boolean
    fun listUpcoming(daysAhead: Int, limit: Int = 20): List<CalendarEventEntry>
    fun createEvent(title: String, startDate: Instant, endDate: Instant): CalendarEventEntry?
}
