package com.garlalin.agent.android.tools

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * Accepts only the Instant.parse form (UTC with offset, e.g. "2024-01-01T10:00:00Z"); a date
 * without time or zone yields null.
 */
internal fun String.parseIsoInstant(): Instant? =
    runCatching { Instant.parse(this) }.getOrNull()

/**
 * Uses the device's default zone and locale, so the same instant reads differently per device.
 */
internal fun Instant.formatInstant(): String =
    DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
        .withZone(ZoneId.systemDefault())
        .format(this)
