/*
 * Immutable calendar event record; location is optional, defaulting to null.
 */
package com.garlalin.agent.android.tools

import java.time.Instant

data class CalendarEventEntry(
    val id: String,
    val title: String,
    val startDate: Instant,
    val endDate: Instant,
    val location: String? = null,
)
