package com.garlalin.agent.android.tools

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

import kotlinx.serialization.json.Json

import okhttp3.MediaType.Companion.toMediaType

/**
 * Extra fields in speech-to-text responses are ignored so new server keys don't break parsing.
 */
private val sttJson = Json {
    ignoreUnknownKeys = true
}

private val sttJsonMediaType = "application/json; charset=utf-8".toMediaType()

/**
 * Runs of disallowed characters become one underscore; null, blank or all-symbol input yields an
 * empty string.
 */
private fun sanitizeRecordingFilename(filename: String?): String {
    return filename
        ?.trim()
        ?.replace(Regex("""[^A-Za-z0-9._-]+"""), "_")
        ?.trim('_')
        .orEmpty()
}

/**
 * Decimal units, e.g. 1500 bytes gives "1.5 KB"; Locale.US keeps the dot separator.
 */
private fun formatRecordingBytes(bytes: Long): String {
    return when {
        bytes >= 1_000_000L -> "%.1f MB".format(Locale.US, bytes / 1_000_000.0)
        bytes >= 1_000L -> "%.1f KB".format(Locale.US, bytes / 1_000.0)
        else -> "$bytes B"
    }
}

private fun formatRecordingDate(epochMillis: Long): String {
    // Formatting failures fall back to the raw millisecond value.
    return runCatching {
        DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
            .withZone(ZoneId.systemDefault())
            .format(Instant.ofEpochMilli(epochMillis))
    }.getOrElse { epochMillis.toString() }
}
