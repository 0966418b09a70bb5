package com.garlalin.agent.android.tools

import android.Manifest
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.provider.CalendarContract
import java.time.Duration
import java.time.Instant
import java.time.ZoneId

/**
 * Lists event instances and inserts events through CalendarContract.
 */
class AndroidCalendarService(
    private val context: Context,
) : CalendarService {
    override fun canRead(): Boolean = granted(Manifest.permission.READ_CALENDAR)

    override fun canWrite(): Boolean = granted(Manifest.permission.WRITE_CALENDAR)

    override fun listUpcoming(daysAhead: Int, limit: Int): List<CalendarEventEntry> {
        if (!canRead()) return emptyList()
        val now = Instant.now()
        val end = now.plus(Duration.ofDays(daysAhead.toLong()))
        val uri = CalendarContract.Instances.CONTENT_URI.buildUpon().also { builder ->
            ContentUris.appendId(builder, now.toEpochMilli())
            ContentUris.appendId(builder, end.toEpochMilli())
        }.build()
        val projection = arrayOf(
            CalendarContract.Instances.EVENT_ID,
            CalendarContract.Instances.TITLE,
            CalendarContract.Instances.BEGIN,
            CalendarContract.Instances.END,
            CalendarContract.Instances.EVENT_LOCATION,
        )
        return runCatching {
            context.contentResolver.query(uri, projection, null, null, "${CalendarContract.Instances.BEGIN} ASC")?.use { cursor ->
                buildList {
                    while (cursor.moveToNext() && size < limit) {
                        add(
                            CalendarEventEntry(
                                id = cursor.getLong(0).toString(),
                                title = cursor.getString(1).orEmpty(),
                                startDate = Instant.ofEpochMilli(cursor.getLong(2)),
                                endDate = Instant.ofEpochMilli(cursor.getLong(3)),
                                location = cursor.getString(4)?.takeIf { it.isNotBlank() },
                            ),
                        )
                    }
                }
            }
        }.getOrNull().orEmpty()
    }

    override fun createEvent(title: String, startDate: Instant, endDate: Instant): CalendarEventEntry? {
        if (!canWrite()) return null
        val calendarId = writableCalendarId() ?: return null
        val values = ContentValues().apply {
            put(CalendarContract.Events.CALENDAR_ID, calendarId)
            put(CalendarContract.Events.TITLE, title)
            put(CalendarContract.Events.DTSTART, startDate.toEpochMilli())
            put(CalendarContract.Events.DTEND, endDate.toEpochMilli())
            put(CalendarContract.Events.EVENT_TIMEZONE, ZoneId.systemDefault().id)
        }
        val uri = runCatching { context.contentResolver.insert(CalendarContract.Events.CONTENT_URI, values) }.getOrNull()
            ?: return null
        return CalendarEventEntry(id = ContentUris.parseId(uri).toString(), title = title, startDate = startDate, endDate = endDate)
    }

    // The primary visible calendar the user may write to, else the first such calendar.
    private fun writableCalendarId(): Long? = runCatching {
        context.contentResolver.query(
            CalendarContract.Calendars.CONTENT_URI,
            arrayOf(CalendarContract.Calendars._ID),
            "${CalendarContract.Calendars.VISIBLE} = ? AND ${CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL} >= ?",
            arrayOf("1", CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR.toString()),
            "${CalendarContract.Calendars.IS_PRIMARY} DESC",
        )?.use { cursor -> if (cursor.moveToFirst()) cursor.getLong(0) else null }
    }.getOrNull()

    private fun granted(permission: String): Boolean =
        context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
}
