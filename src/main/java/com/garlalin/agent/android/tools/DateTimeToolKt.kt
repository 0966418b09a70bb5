package com.garlalin.agent.android.tools

import java.time.format.FormatStyle
import java.util.Locale

/**
 * Keys are lowercase, so input must be lowercased before lookup. Daylight and standard
 * abbreviations share one zone: est and edt both give America/New_York. gmt maps to Europe/London
 * rather than UTC.
 */
internal val TIMEZONE_ABBREVIATIONS: Map<String, String> = mapOf(
    "utc" to "UTC", "gmt" to "Europe/London",
    "est" to "America/New_York", "edt" to "America/New_York",
    "cst" to "America/Chicago", "cdt" to "America/Chicago",
    "mst" to "America/Denver", "mdt" to "America/Denver",
    "pst" to "America/Los_Angeles", "pdt" to "America/Los_Angeles",
    "cet" to "Europe/Paris", "cest" to "Europe/Paris",
    "eet" to "Europe/Athens", "eest" to "Europe/Athens",
    "msk" to "Europe/Moscow",
    "ist" to "Asia/Kolkata",
    "jst" to "Asia/Tokyo",
    "kst" to "Asia/Seoul",
)

/**
 * Zones are grouped by region for display, and mapOf keeps the insertion order of the groups.
 */
internal val COMMON_TIMEZONES: Map<String, List<String>> = mapOf(
    "Americas" to listOf(
        "America/New_York", "America/Chicago", "America/Denver",
        "America/Los_Angeles", "America/Toronto", "America/Vancouver",
    ),
    "Europe" to listOf(
        "Europe/London", "Europe/Paris", "Europe/Berlin",
        "Europe/Madrid", "Europe/Rome", "Europe/Moscow",
    ),
    "Asia" to listOf(
        "Asia/Dubai", "Asia/Kolkata", "Asia/Singapore",
        "Asia/Shanghai", "Asia/Tokyo", "Asia/Seoul",
    ),
    "Pacific & Oceania" to listOf(
        "Pacific/Auckland", "Australia/Sydney", "Australia/Perth",
    ),
    "Africa" to listOf(
        "Africa/Cairo", "Africa/Lagos", "Africa/Johannesburg",
    ),
)

/**
 * Matching ignores case by lowercasing with Locale.ROOT, so the device locale cannot change it.
 * Any unknown style yields null.
 */
internal fun String.toFormatStyle(): FormatStyle? {
    return when (lowercase(Locale.ROOT)) {
        "short" -> FormatStyle.SHORT
        "medium" -> FormatStyle.MEDIUM
        "long" -> FormatStyle.LONG
        "full" -> FormatStyle.FULL
        else -> null
    }
}
