/*
 * Answers date and time requests from an agent: execute reads the "action" argument and hands the
 * whole argument object to one private handler. Most handlers first turn the "timezone" argument
 * into a ZoneId with resolveZone and the "date" argument into a ZonedDateTime with parseDate, then
 * do their work with java.time. They render the result with the shared formatting helpers and wrap
 * it with toolSuccess, or with toolError on bad input. The class keeps no mutable state; "now" is
 * read from the system clock on each call, so results that depend on it vary between calls.
 */
package com.garlalin.agent.android.tools

import com.garlalin.agent.android.core.tool.ToolDefinition
import com.garlalin.agent.android.core.tool.ToolParameters
import com.garlalin.agent.android.core.tool.ToolProperty
import com.garlalin.agent.android.core.tool.ToolResult
import com.garlalin.agent.android.core.tool.toolError
import com.garlalin.agent.android.core.tool.toolSuccess
import java.time.DayOfWeek
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

class DateTimeTool : AndroidAgentTool {
    /**
     * Used only by formatCustom to parse the format_pattern text into a JSON object; lenient
     * parsing accepts JSON that is not strictly well formed.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    /**
     * Schema offered to the caller; only "action" is required, so every handler has to cope with
     * any other argument being absent.
     */
    override val definition = ToolDefinition(
        name = "date_time",
        description = "Get current date/time, format dates, do date arithmetic, compare dates, convert timezones, and parse natural language dates.",
        parameters = ToolParameters(
            properties = mapOf(
                "action" to ToolProperty(type = "string", description = "Date/time action", enum = listOf("now", "format", "add", "subtract", "diff", "convert_timezone", "parse", "list_timezones", "countdown", "relative")),
                "date" to ToolProperty(type = "string", description = "Date string (ISO 8601, Unix timestamp, or natural language like \"tomorrow\")"),
                "date2" to ToolProperty(type = "string", description = "Second date for diff action"),
                "timezone" to ToolProperty(type = "string", description = "IANA timezone or abbreviation"),
                "target_timezone" to ToolProperty(type = "string", description = "Target timezone for convert_timezone"),
                "format" to ToolProperty(type = "string", description = "Output format", enum = listOf("iso", "locale", "date", "time", "unix", "full", "short", "relative", "custom")),
                "format_pattern" to ToolProperty(type = "string", description = "Custom Intl-like JSON pattern for custom format"),
                "years" to ToolProperty(type = "number", description = "Years offset"),
                "months" to ToolProperty(type = "number", description = "Months offset"),
                "weeks" to ToolProperty(type = "number", description = "Weeks offset"),
                "days" to ToolProperty(type = "number", description = "Days offset"),
                "hours" to ToolProperty(type = "number", description = "Hours offset"),
                "minutes" to ToolProperty(type = "number", description = "Minutes offset"),
                "seconds" to ToolProperty(type = "number", description = "Seconds offset"),
                "region" to ToolProperty(type = "string", description = "Region for list_timezones"),
            ),
            required = listOf("action"),
        ),
    )

    override suspend fun execute(args: JsonObject, context: ToolExecutionContext): ToolResult {
        // A missing action becomes the empty string, which no branch matches, so it reaches the
        // error branch rather than failing.
        return when (args.string("action").orEmpty()) {
            "now" -> now(args)
            "format" -> format(args)
            "add" -> shift(args, 1)
            "subtract" -> shift(args, -1)
            "diff" -> diff(args)
            "convert_timezone" -> convertTimezone(args)
            "parse" -> parse(args)
            "list_timezones" -> listTimezones(args)
            "countdown" -> countdown(args)
            "relative" -> relative(args)
            else -> toolError("Unknown action. Valid actions: now, format, add, subtract, diff, convert_timezone, parse, list_timezones, countdown, relative")
        }
    }

    private fun now(args: JsonObject): ToolResult {
        val zoneId = resolveZone(args.string("timezone"))
        val now = ZonedDateTime.now(zoneId)
        val dayOfYear = now.dayOfYear
        // Counts weeks from January 1, not ISO weeks: days 1 to 7 give week 1, day 8 gives week 2,
        // and day 365 gives (364 / 7) + 1 = 53.
        val weekNumber = ((dayOfYear - 1) / 7) + 1
        return toolSuccess(
            listOf(
                "Date & Time: ${formatStyle(now, FormatStyle.LONG, FormatStyle.LONG)}",
                "Day of Week: ${now.dayOfWeek}",
                "Timezone: ${zoneId.id} (${zoneOffsetString(now.offset)})",
                "ISO 8601: ${now.toInstant()}",
                "Unix Timestamp: ${now.toEpochSecond()}",
                "Day of Year: $dayOfYear",
                "Week Number: $weekNumber",
            ).joinToString("\n"),
        )
    }

    private fun format(args: JsonObject): ToolResult {
        // Unlike shift and convertTimezone, a missing or unparsable date is an error here rather
        // than falling back to the current time.
        val zoned = parseDate(args.string("date"), resolveZone(args.string("timezone")))
            ?: return toolError("Cannot parse date: \"${args.string("date").orEmpty()}\"")
        // With no "format" argument the output is an ISO instant in UTC, for example
        // "2024-03-01T12:00:00Z".
        return when (args.string("format") ?: "iso") {
            "iso" -> toolSuccess(zoned.toInstant().toString())
            "locale" -> toolSuccess(formatStyle(zoned, FormatStyle.LONG, FormatStyle.LONG))
            "date" -> toolSuccess(zoned.toLocalDate().format(DateTimeFormatter.ISO_LOCAL_DATE))
            "time" -> toolSuccess(zoned.toLocalTime().truncatedTo(ChronoUnit.SECONDS).toString())
            "unix" -> toolSuccess(zoned.toEpochSecond().toString())
            "full" -> toolSuccess(formatStyle(zoned, FormatStyle.FULL, FormatStyle.FULL))
            "short" -> toolSuccess(formatStyle(zoned, FormatStyle.SHORT, FormatStyle.SHORT))
            "relative" -> toolSuccess(formatRelative(zoned))
            "custom" -> formatCustom(zoned, args.string("format_pattern"))
            else -> toolError("Unknown format. Valid: iso, locale, date, time, unix, full, short, relative, custom")
        }
    }

    /**
     * The direction is 1 for add and -1 for subtract; it multiplies every offset, so subtract
     * negates each field the caller gave.
     */
    private fun shift(args: JsonObject, direction: Int): ToolResult {
        val zoneId = resolveZone(args.string("timezone"))
        // A missing or unparsable date silently falls back to the current time in the resolved
        // zone.
        val original = parseDate(args.string("date"), zoneId) ?: ZonedDateTime.now(zoneId)
        // Units are applied from largest to smallest, and the order changes the result: 2023-01-31
        // plus 1 month and 1 day gives 2023-02-28, then 2023-03-01. Adding the day first would
        // give 2023-02-01, then 2023-03-01 only by chance. Each int is widened to Long before the
        // multiplication.
        val result = original
            .plusYears((args.int("years") ?: 0).toLong() * direction)
            .plusMonths((args.int("months") ?: 0).toLong() * direction)
            .plusWeeks((args.int("weeks") ?: 0).toLong() * direction)
            .plusDays((args.int("days") ?: 0).toLong() * direction)
            .plusHours((args.int("hours") ?: 0).toLong() * direction)
            .plusMinutes((args.int("minutes") ?: 0).toLong() * direction)
            .plusSeconds((args.int("seconds") ?: 0).toLong() * direction)
        // The Delta line lists the offsets as the caller gave them, without the sign that
        // direction applies.
        return toolSuccess(
            listOf(
                "Original: ${original.toInstant()}",
                "Result:   ${result.toInstant()}",
                "Delta: ${describeOffsets(args)}",
                "Relative: ${formatRelative(result)}",
            ).joinToString("\n"),
        )
    }

    private fun diff(args: JsonObject): ToolResult {
        val first = parseDate(args.string("date"), resolveZone(args.string("timezone")))
            ?: return toolError("Cannot parse date: \"${args.string("date").orEmpty()}\"")
        // When date2 is absent or unparsable, the comparison is against the current time. Both
        // dates use the same timezone argument.
        val second = parseDate(args.string("date2"), resolveZone(args.string("timezone")))
            ?: ZonedDateTime.now(resolveZone(args.string("timezone")))
        // The duration is negative when the second date is earlier than the first, which the
        // output labels "past"; the magnitude is printed separately from that label.
        val duration = Duration.between(first.toInstant(), second.toInstant())
        return toolSuccess(
            listOf(
                "From: ${first.toInstant()}",
                "To:   ${second.toInstant()}",
                "Difference: ${formatDuration(duration.abs())} (${if (duration.isNegative) "past" else "future"})",
            ).joinToString("\n"),
        )
    }

    private fun convertTimezone(args: JsonObject): ToolResult {
        val sourceZone = resolveZone(args.string("timezone"))
        // resolveZone never returns null, so this error is raised only when target_timezone is
        // absent; an unknown zone name converts into the system default zone instead.
        val targetZone = args.string("target_timezone")?.let { resolveZone(it) } ?: return toolError("Missing target_timezone")
        val sourceDate = parseDate(args.string("date"), sourceZone) ?: ZonedDateTime.now(sourceZone)
        // Keeps the same instant and changes only the zone, so the wall-clock time shifts by the
        // offset difference.
        val targetDate = sourceDate.withZoneSameInstant(targetZone)
        return toolSuccess(
            listOf(
                "Source: ${formatStyle(sourceDate, FormatStyle.FULL, FormatStyle.FULL)}",
                "Target: ${formatStyle(targetDate, FormatStyle.FULL, FormatStyle.FULL)}",
            ).joinToString("\n"),
        )
    }

    private fun parse(args: JsonObject): ToolResult {
        val zoneId = resolveZone(args.string("timezone"))
        val parsed = parseDate(args.string("date"), zoneId)
            ?: return toolError("Cannot parse date: \"${args.string("date").orEmpty()}\"")
        return toolSuccess(
            listOf(
                "Parsed: ${parsed.toInstant()}",
                "Local: ${formatStyle(parsed, FormatStyle.FULL, FormatStyle.LONG)}",
                "Timezone: ${parsed.zone.id}",
            ).joinToString("\n"),
        )
    }

    /**
     * Regions match the map keys case-insensitively and in full, so "pacific & oceania" matches
     * but "pacific" does not. An unknown region yields an empty success rather than an error.
     */
    private fun listTimezones(args: JsonObject): ToolResult {
        val region = args.string("region")?.lowercase()
        // filterKeys keeps the insertion order of COMMON_TIMEZONES, so the regions print in the
        // order they are declared.
        val filtered = COMMON_TIMEZONES.filterKeys { key ->
            region == null || region == "all" || key.lowercase() == region
        }
        return toolSuccess(
            filtered.entries.joinToString("\n\n") { (name, zones) ->
                buildString {
                    appendLine("$name:")
                    append(zones.joinToString("\n") { "- $it" })
                }
            },
        )
    }

    private fun countdown(args: JsonObject): ToolResult {
        val target = parseDate(args.string("date"), resolveZone(args.string("timezone")))
            ?: return toolError("Cannot parse date: \"${args.string("date").orEmpty()}\"")
        // Uses the target's own zone. Because the duration is made absolute below, a target in the
        // past prints the same as an equally distant future one.
        val now = ZonedDateTime.now(target.zone)
        val duration = Duration.between(now.toInstant(), target.toInstant())
        return toolSuccess("Countdown to ${target.toInstant()}: ${formatDuration(duration.abs())}")
    }

    private fun relative(args: JsonObject): ToolResult {
        val date = parseDate(args.string("date"), resolveZone(args.string("timezone")))
            ?: return toolError("Cannot parse date: \"${args.string("date").orEmpty()}\"")
        return toolSuccess(formatRelative(date))
    }

    /**
     * Reads dateStyle and timeStyle from the JSON pattern. Values that toFormatStyle does not
     * recognise become null and are ignored. With neither style, or with no pattern, the output is
     * ISO_OFFSET_DATE_TIME.
     */
    private fun formatCustom(zoned: ZonedDateTime, patternJson: String?): ToolResult {
        // Catches JSON parse errors and formatting exceptions alike and turns them into a tool
        // error carrying the exception message.
        return runCatching {
            val config = patternJson?.let { json.parseToJsonElement(it).jsonObject }
            val dateStyle = config?.string("dateStyle")?.toFormatStyle()
            val timeStyle = config?.string("timeStyle")?.toFormatStyle()
            val formatter = when {
                dateStyle != null && timeStyle != null -> DateTimeFormatter.ofLocalizedDateTime(dateStyle, timeStyle)
                dateStyle != null -> DateTimeFormatter.ofLocalizedDate(dateStyle)
                timeStyle != null -> DateTimeFormatter.ofLocalizedTime(timeStyle)
                else -> DateTimeFormatter.ISO_OFFSET_DATE_TIME
            }
            toolSuccess(zoned.format(formatter))
        }.getOrElse { error ->
            toolError("Invalid format_pattern: ${error.message ?: error}")
        }
    }

    /**
     * Blank input, and any name that ZoneId.of rejects, both fall back to the system default zone,
     * so the caller always gets a usable zone.
     */
    private fun resolveZone(raw: String?): ZoneId {
        val normalized = raw?.trim().orEmpty()
        if (normalized.isEmpty()) return ZoneId.systemDefault()
        // Abbreviations are looked up in lowercase ("PST" becomes America/Los_Angeles); anything
        // else is passed through unchanged, so IANA ids and offsets such as "+05:30" reach
        // ZoneId.of.
        val mapped = TIMEZONE_ABBREVIATIONS[normalized.lowercase()] ?: normalized
        return runCatching { ZoneId.of(mapped) }.getOrElse { ZoneId.systemDefault() }
    }

    /**
     * Tries the formats from strictest to loosest and returns the first that parses, or null when
     * none does.
     */
    private fun parseDate(input: String?, zoneId: ZoneId): ZonedDateTime? {
        val value = input?.trim().orEmpty()
        if (value.isEmpty()) return null
        // Instant.parse needs a trailing "Z" or an offset and yields a UTC instant, which is then
        // shown in the requested zone.
        runCatching { Instant.parse(value).atZone(zoneId) }.getOrNull()?.let { return it }
        // A full zoned string keeps its own zone or offset; zoneId is not applied on this path.
        runCatching { ZonedDateTime.parse(value) }.getOrNull()?.let { return it }
        // Local date-times and plain dates carry no zone, so they are read as wall-clock time in
        // zoneId; a plain date becomes midnight there.
        runCatching { LocalDateTime.parse(value).atZone(zoneId) }.getOrNull()?.let { return it }
        runCatching { LocalDate.parse(value).atStartOfDay(zoneId) }.getOrNull()?.let { return it }
        // Numbers with 13 or more characters are epoch milliseconds, shorter ones epoch seconds
        value.toLongOrNull()?.let { ts ->
            return if (value.length >= 13) Instant.ofEpochMilli(ts).atZone(zoneId) else Instant.ofEpochSecond(ts).atZone(zoneId)
        }
        // Words such as "tomorrow" reach this step only because they fail every stricter format
        // first.
        return parseNaturalDate(value, zoneId)
    }

    /**
     * Each branch must match the whole lowercased input. The regex is then run again with find to
     * pull out its groups, which cannot fail once matches has succeeded.
     */
    private fun parseNaturalDate(input: String, zoneId: ZoneId): ZonedDateTime? {
        val normalized = input.lowercase().trim()
        val now = ZonedDateTime.now(zoneId)
        return when {
            normalized == "now" -> now
            normalized == "today" -> now.toLocalDate().atStartOfDay(zoneId)
            normalized == "tomorrow" -> now.toLocalDate().plusDays(1).atStartOfDay(zoneId)
            normalized == "yesterday" -> now.toLocalDate().minusDays(1).atStartOfDay(zoneId)
            // The plural "s" sits outside the captured unit, so "in 3 days" captures "day", the
            // key that applyOffset expects; the result is now plus 3 days, at the current time of
            // day.
            normalized.matches(Regex("in \\d+ (second|minute|hour|day|week|month|year)s?")) -> {
                val match = Regex("in (\\d+) (second|minute|hour|day|week|month|year)s?").find(normalized) ?: return null
                applyOffset(now, match.groupValues[1].toLong(), match.groupValues[2])
            }
            normalized.matches(Regex("\\d+ (second|minute|hour|day|week|month|year)s? ago")) -> {
                val match = Regex("(\\d+) (second|minute|hour|day|week|month|year)s? ago").find(normalized) ?: return null
                applyOffset(now, -match.groupValues[1].toLong(), match.groupValues[2])
            }
            // truncatedTo(DAYS) keeps the zone and sets the local time to midnight.
            normalized.matches(Regex("(last|next|this) (monday|tuesday|wednesday|thursday|friday|saturday|sunday)")) -> {
                val match = Regex("(last|next|this) (monday|tuesday|wednesday|thursday|friday|saturday|sunday)").find(normalized) ?: return null
                val targetDay = DayOfWeek.valueOf(match.groupValues[2].uppercase())
                // "this" uses nextOrSame, so "this friday" on a Friday is today; "next" always
                // moves forward at least one day and "last" moves back at least one day.
                when (match.groupValues[1]) {
                    "last" -> now.with(TemporalAdjusters.previous(targetDay)).truncatedTo(ChronoUnit.DAYS)
                    "next" -> now.with(TemporalAdjusters.next(targetDay)).truncatedTo(ChronoUnit.DAYS)
                    else -> now.with(TemporalAdjusters.nextOrSame(targetDay)).truncatedTo(ChronoUnit.DAYS)
                }
            }
            normalized == "start of month" -> now.withDayOfMonth(1).with(java.time.LocalTime.MIN)
            // LocalTime.MAX puts the result at 23:59:59.999999999 on the month's last day.
            normalized == "end of month" -> now.with(TemporalAdjusters.lastDayOfMonth()).with(java.time.LocalTime.MAX)
            normalized == "start of year" -> now.withDayOfYear(1).with(java.time.LocalTime.MIN)
            normalized == "end of year" -> now.with(TemporalAdjusters.lastDayOfYear()).with(java.time.LocalTime.MAX)
            else -> null
        }
    }

    /**
     * The unit names are the singular words captured by parseNaturalDate; any other string returns
     * the base time unchanged.
     */
    private fun applyOffset(base: ZonedDateTime, amount: Long, unit: String): ZonedDateTime {
        return when (unit) {
            "second" -> base.plusSeconds(amount)
            "minute" -> base.plusMinutes(amount)
            "hour" -> base.plusHours(amount)
            "day" -> base.plusDays(amount)
            "week" -> base.plusWeeks(amount)
            "month" -> base.plusMonths(amount)
            "year" -> base.plusYears(amount)
            else -> base
        }
    }

    /**
     * Offsets that are absent or zero are left out; if all of them are left out, the text becomes
     * "0 seconds".
     */
    private fun describeOffsets(args: JsonObject): String {
        val parts = listOfNotNull(
            args.int("years")?.takeIf { it != 0 }?.let { "$it year(s)" },
            args.int("months")?.takeIf { it != 0 }?.let { "$it month(s)" },
            args.int("weeks")?.takeIf { it != 0 }?.let { "$it week(s)" },
            args.int("days")?.takeIf { it != 0 }?.let { "$it day(s)" },
            args.int("hours")?.takeIf { it != 0 }?.let { "$it hour(s)" },
            args.int("minutes")?.takeIf { it != 0 }?.let { "$it minute(s)" },
            args.int("seconds")?.takeIf { it != 0 }?.let { "$it second(s)" },
        )
        return parts.ifEmpty { listOf("0 seconds") }.joinToString(", ")
    }

    private fun formatStyle(value: ZonedDateTime, dateStyle: FormatStyle, timeStyle: FormatStyle): String {
        return value.format(DateTimeFormatter.ofLocalizedDateTime(dateStyle, timeStyle))
    }

    /**
     * Measured from the current instant, independent of the value's zone. Only the largest whole
     * unit is kept, with integer division: 5400 s gives "1h", and -90000 s gives "1d ago".
     */
    private fun formatRelative(value: ZonedDateTime): String {
        val duration = Duration.between(Instant.now(), value.toInstant())
        val totalSeconds = duration.seconds
        val absSeconds = kotlin.math.abs(totalSeconds)
        val text = when {
            absSeconds < 60 -> "${absSeconds}s"
            absSeconds < 3600 -> "${absSeconds / 60}m"
            absSeconds < 86400 -> "${absSeconds / 3600}h"
            else -> "${absSeconds / 86400}d"
        }
        // Exactly zero counts as future, so the current moment renders as "in 0s".
        return if (totalSeconds >= 0) "in $text" else "$text ago"
    }

    /**
     * Negative durations are clamped to zero, which is why callers pass duration.abs(). Sub-second
     * parts are dropped. For example, 90061 s gives "1 day(s), 1 hour(s), 1 minute(s), 1
     * second(s)".
     */
    private fun formatDuration(duration: Duration): String {
        val totalSeconds = duration.seconds.coerceAtLeast(0)
        val days = totalSeconds / 86400
        val hours = (totalSeconds % 86400) / 3600
        val minutes = (totalSeconds % 3600) / 60
        val seconds = totalSeconds % 60
        return listOfNotNull(
            if (days > 0) "$days day(s)" else null,
            if (hours > 0) "$hours hour(s)" else null,
            if (minutes > 0) "$minutes minute(s)" else null,
            if (seconds > 0 || totalSeconds == 0L) "$seconds second(s)" else null,
        ).joinToString(", ")
    }

    /**
     * Builds "UTC±HH:MM" from the offset in seconds, for example -12600 gives "UTC-03:30". Any
     * leftover seconds in the offset are not shown.
     */
    private fun zoneOffsetString(offset: ZoneOffset): String {
        val totalSeconds = offset.totalSeconds
        val sign = if (totalSeconds >= 0) "+" else "-"
        val abs = kotlin.math.abs(totalSeconds)
        val hours = abs / 3600
        val minutes = (abs % 3600) / 60
        return "UTC$sign${hours.toString().padStart(2, '0')}:${minutes.toString().padStart(2, '0')}"
    }
}

/**
 * The keys must be lowercase because resolveZone lowercases its input before the lookup. Daylight
 * and standard abbreviations map to the same region, so the actual offset follows the date rather
 * than the abbreviation given.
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
 * The keys are the region names that list_timezones matches against, and each zone id is printed
 * as given.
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
 * Matching is case-insensitive under Locale.ROOT, so the result does not depend on the device
 * locale. Unrecognised names return null, which formatCustom treats as "style not given".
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
