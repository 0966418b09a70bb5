/*
 * Answers health tool actions for an agent by reading Health Connect data through a gateway and
 * turning it into plain-text tool results. execute maps each action name to a status check, a
 * permission request, a Play Store launch or one of the data readers. Every data reader runs
 * inside withReadAccess, which checks SDK availability and the read permissions that
 * requiredPermissionsFor derives for that action, and asks the permission requester only when some
 * are missing. The injected clock supplies both the current instant and the time zone, so reading
 * windows and printed times follow it. Counts, sums and averages are computed in memory from the
 * records the gateway returns.
 */
package com.garlalin.agent.android.tools

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import com.garlalin.agent.android.core.tool.ToolResult
import com.garlalin.agent.android.core.tool.toolError
import com.garlalin.agent.android.core.tool.toolSuccess
import com.garlalin.agent.android.health.HealthPermissionCoordinator
import com.garlalin.agent.android.health.HealthPermissionRequester
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import kotlin.reflect.KClass

/**
 * The gateway does all reading of SDK status, granted permissions and records. The permission
 * requester is asked only when a required permission is missing. The URL opener is used only by
 * install_or_update. A fixed Clock pins both "now" and the zone for every window.
 */
class AndroidHealthService(
    private val gateway: HealthConnectGateway,
    private val permissionRequester: HealthPermissionRequester = HealthPermissionCoordinator,
    private val urlOpener: UrlOpener = NoOpUrlOpener(),
    private val clock: Clock = Clock.systemDefaultZone()
) : HealthService {
    /**
     * When days is null, steps and heart_rate default to one day and sleep and workouts to seven;
     * summary ignores days. Each reader clamps the value afterwards, so 0 or 100 days still runs
     * (steps turns 100 into 30). Action names must match exactly; any other spelling or case falls
     * to the error branch.
     */
    override suspend fun execute(action: String, days: Int?): ToolResult = when (action) {
        "status" -> statusResult()
        "request_permissions" -> requestPermissionsResult()
        "install_or_update" -> installOrUpdateResult()
        "steps" -> withReadAccess(requiredPermissionsFor(action)) { fetchSteps(days ?: 1) }
        "heart_rate" -> withReadAccess(requiredPermissionsFor(action)) { fetchHeartRate(days ?: 1) }
        "sleep" -> withReadAccess(requiredPermissionsFor(action)) { fetchSleep(days ?: 7) }
        "workouts" -> withReadAccess(requiredPermissionsFor(action)) { fetchWorkouts(days ?: 7) }
        "summary" -> withReadAccess(requiredPermissionsFor(action)) { fetchSummary() }
        else -> toolError(
            "Unknown action. Valid actions: steps, heart_rate, sleep, workouts, summary, status, request_permissions, install_or_update"
        )
    }

    /**
     * Reports availability and which of the four summary read permissions are missing, without
     * asking for any. Only SDK_UNAVAILABLE and the provider-update status are errors; any other
     * status value counts as available.
     */
    private suspend fun statusResult(): ToolResult =
        when (gateway.sdkStatus()) {
            HealthConnectClient.SDK_UNAVAILABLE ->
                toolError("Health Connect is not available on this Android device.")
            HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED ->
                toolError("Health Connect must be installed or updated. Use action install_or_update to open Play Store.")
            else -> {
                val granted = gateway.grantedPermissions()
                val required = requiredPermissionsFor("summary")
                // Set difference keeps only the required permissions that are absent from the
                // granted set.
                val missing = required - granted
                toolSuccess(buildString {
                    appendLine("Health Connect is available.")
                    appendLine("Granted permissions: ${granted.size}/${required.size}")
                    if (missing.isEmpty()) {
                        append("Read access is ready for steps, heart rate, sleep and workouts.")
                    } else {
                        appendLine("Missing permissions:")
                        // Sorting keeps the listing order stable. substringAfterLast('.') strips
                        // the prefix, so android.permission.health.READ_STEPS prints as
                        // READ_STEPS.
                        missing.sorted().forEach { permission ->
                            appendLine("- ${permission.substringAfterLast('.')}")
                        }
                        append("Use action request_permissions to grant access from the Android app.")
                    }
                }.trimEnd())
            }
        }

    /**
     * Asks for all four read permissions together, whatever action later needs them, and only when
     * at least one of them is missing.
     */
    private suspend fun requestPermissionsResult(): ToolResult =
        when (gateway.sdkStatus()) {
            HealthConnectClient.SDK_UNAVAILABLE ->
                toolError("Health Connect is not available on this Android device.")
            HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED ->
                toolError("Health Connect must be installed or updated before permissions can be granted.")
            else -> {
                val required = requiredPermissionsFor("summary")
                val granted = gateway.grantedPermissions()
                if (required.all { it in granted }) {
                    toolSuccess("Health Connect permissions are already granted.")
                } else {
                    // A null result means no request could be made, which is reported as needing
                    // an active activity.
                    val result = permissionRequester.requestPermissions(required)
                        ?: return toolError("Health Connect permission request requires an active Android activity. Open the app and try again.")
                    // Success is judged by re-reading the granted set from the gateway, not by the
                    // value the requester returned.
                    val refreshedGranted = gateway.grantedPermissions()
                    if (required.all { it in refreshedGranted }) {
                        toolSuccess("Health Connect permissions granted for steps, heart rate, sleep and workouts.")
                    } else {
                        val stillMissing = required - refreshedGranted
                        toolError(
                            "Health Connect permissions were not fully granted. Missing: " +
                                stillMissing.joinToString(", ") { permission ->
                                    permission.substringAfterLast('.')
                                }
                        )
                    }
                }
            }
        }

    /**
     * Skips the SDK status check, so this works even when Health Connect is missing or outdated.
     * The market: URI names the Health Connect package for the Play Store.
     */
    private fun installOrUpdateResult(): ToolResult {
        val opened = urlOpener.open("market://details?id=com.google.android.apps.healthdata")
        return if (opened) {
            toolSuccess("Opened Play Store for Health Connect.")
        } else {
            toolError("Failed to open Play Store for Health Connect.")
        }
    }

    /**
     * Runs before every data reader. block runs only when the SDK is usable and every permission
     * in requiredPermissions is granted, after at most one request.
     */
    private suspend fun withReadAccess(
        requiredPermissions: Set<String>,
        block: suspend () -> ToolResult
    ): ToolResult {
        // This when has no else branch, so any status other than the two unavailable ones passes
        // on to the permission check.
        when (gateway.sdkStatus()) {
            HealthConnectClient.SDK_UNAVAILABLE -> return toolError("Health Connect is not available on this Android device.")
            HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED -> {
                return toolError("Health Connect must be installed or updated. Use action install_or_update.")
            }
        }
        val granted = gateway.grantedPermissions()
        if (!requiredPermissions.all { it in granted }) {
            // A request is made only when something is missing, and it asks for the action's full
            // set rather than just the missing entries.
            val result = permissionRequester.requestPermissions(requiredPermissions)
                ?: return toolError("Health Connect permissions are required. Open the Android app and grant access, or run request_permissions from the active app session.")
            // An empty non-null result is taken as a cancelled dialog, and this is checked before
            // the grant state is re-read.
            if (result.isEmpty()) {
                return toolError("Health Connect permission request was cancelled.")
            }
            // Re-reading catches partial grants: if summary's four permissions were requested and
            // only steps was allowed, the other three are listed as missing.
            val refreshedGranted = gateway.grantedPermissions()
            val missing = requiredPermissions - refreshedGranted
            if (missing.isNotEmpty()) {
                return toolError(
                    "Health Connect access denied. Missing permissions: " +
                        missing.joinToString(", ") { permission -> permission.substringAfterLast('.') }
                )
            }
        }
        return block()
    }

    /**
     * Days are clamped to 1..30. One day gives a single total from local midnight to now. More
     * days give one line per calendar day, newest first, followed by the total and the average.
     */
    private suspend fun fetchSteps(days: Int): ToolResult {
        val safeDays = days.coerceIn(1, 30)
        val now = Instant.now(clock)
        val zoneId = this.zoneId
        // The formatter carries the clock's zone, so each day's start instant prints as that local
        // date.
        val formatter = DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT).withZone(zoneId)
        return if (safeDays == 1) {
            val todayStart = now.atZone(zoneId).toLocalDate().atStartOfDay(zoneId).toInstant()
            val totalSteps = gateway.readSteps(todayStart, now)
            toolSuccess("Today's Steps: $totalSteps")
        } else {
            var totalSteps = 0L
            // Offset 0 is today, so the lines run from today backward. Today's window ends at now
            // instead of the next midnight.
            val summaries = buildList {
                for (offset in 0 until safeDays) {
                    // Each day's start is the local midnight of that calendar day, so a
                    // daylight-saving change inside the window keeps every boundary on
                    // midnight.
                    val dayDate = now.atZone(zoneId).toLocalDate().minusDays(offset.toLong())
                    val dayStart = dayDate.atStartOfDay(zoneId).toInstant()
                    val dayEnd = if (offset == 0) now else dayDate.plusDays(1).atStartOfDay(zoneId).toInstant()
                    val daySteps = gateway.readSteps(dayStart, dayEnd)
                    totalSteps += daySteps
                    add("${formatter.format(dayStart)}: $daySteps steps")
                }
            }
            // Integer division truncates: 50,000 steps over 7 days gives 7142/day. The divisor is
            // every requested day, including days with zero steps.
            val avgSteps = totalSteps / safeDays
            toolSuccess(
                buildString {
                    appendLine("Steps ($safeDays days):")
                    appendLine()
                    appendLine(summaries.joinToString("\n"))
                    appendLine()
                    append("Total: $totalSteps | Average: $avgSteps/day")
                }
            )
        }
    }

    /**
     * Clamped to 1..7 days. The window starts at local midnight of the oldest calendar day: with
     * days=3 at 10:00, it starts at midnight two days before today and ends at now.
     */
    private suspend fun fetchHeartRate(days: Int): ToolResult {
        val safeDays = days.coerceIn(1, 7)
        val now = Instant.now(clock)
        val rangeStart = now.atZone(zoneId).toLocalDate().minusDays((safeDays - 1).toLong())
            .atStartOfDay(zoneId)
            .toInstant()
        // Sorting newest first makes first() the latest reading.
        val samples = gateway.readHeartRateSamples(rangeStart, now).sortedByDescending { it.time }
        if (samples.isEmpty()) {
            return toolSuccess(
                if (safeDays == 1) {
                    "No heart rate data recorded today."
                } else {
                    "No heart rate data recorded in the last $safeDays days."
                }
            )
        }
        val latest = samples.first()
        // toInt truncates the mean, so 71.8 shows as 71. minOf and maxOf are reached only for a
        // non-empty list, because the empty case returned above.
        val avgBpm = samples.map { it.beatsPerMinute }.average().toInt()
        val minBpm = samples.minOf { it.beatsPerMinute }.toInt()
        val maxBpm = samples.maxOf { it.beatsPerMinute }.toInt()
        val formatter = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withZone(zoneId)
        return toolSuccess(
            buildString {
                append("Heart Rate")
                appendLine(if (safeDays == 1) " (Today):" else " ($safeDays days):")
                appendLine()
                appendLine("Latest: ${latest.beatsPerMinute.toInt()} BPM (at ${formatter.format(latest.time)})")
                appendLine("Average: $avgBpm BPM")
                appendLine("Range: $minBpm - $maxBpm BPM")
                append("Readings: ${samples.size}")
            }
        )
    }

    /**
     * Unlike steps and heart rate, this window is a rolling span of safeDays times 24 hours ending
     * now, not aligned to local midnight.
     */
    private suspend fun fetchSleep(days: Int): ToolResult {
        val safeDays = days.coerceIn(1, 30)
        val now = Instant.now(clock)
        val sessions = gateway.readSleepSessions(now.minus(Duration.ofDays(safeDays.toLong())), now)
            .sortedByDescending { it.endTime }
        if (sessions.isEmpty()) {
            return toolSuccess("No sleep data found in the last $safeDays days.")
        }
        // toMinutes drops each session's leftover seconds before the sum is taken.
        val totalMinutes = sessions.sumOf { Duration.between(it.startTime, it.endTime).toMinutes() }
        val totalHours = totalMinutes.toDouble() / 60.0
        // The average divides by the requested days, not by the session count: 42 hours over 7
        // days gives 6.0 hours/night even if only 5 sessions were recorded.
        val avgHours = totalHours / safeDays
        val lastSleep = sessions.first()
        val lastSleepHours = Duration.between(lastSleep.startTime, lastSleep.endTime).toMinutes() / 60.0
        val formatter = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT).withZone(zoneId)
        return toolSuccess(
            buildString {
                appendLine("Sleep Data ($safeDays days):")
                appendLine()
                appendLine("Total sleep: ${totalHours.formatDecimal()} hours")
                appendLine("Average: ${avgHours.formatDecimal()} hours/night")
                appendLine("Sessions: ${sessions.size}")
                appendLine()
                appendLine("Last session:")
                appendLine("  ${formatter.format(lastSleep.startTime)} -> ${formatter.format(lastSleep.endTime)}")
                append("  Duration: ${lastSleepHours.formatDecimal()} hours")
            }
        )
    }

    /**
     * Clamped to 1..30 days over a rolling window ending now. Workouts are sorted by start time,
     * newest first, so the listing opens with the most recent.
     */
    private suspend fun fetchWorkouts(days: Int): ToolResult {
        val safeDays = days.coerceIn(1, 30)
        val now = Instant.now(clock)
        val workouts = gateway.readWorkoutSessions(now.minus(Duration.ofDays(safeDays.toLong())), now)
            .sortedByDescending { it.startTime }
        if (workouts.isEmpty()) {
            return toolSuccess("No workouts found in the last $safeDays days.")
        }
        val formatter = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT).withZone(zoneId)
        val totalMinutes = workouts.sumOf { Duration.between(it.startTime, it.endTime).toMinutes() }
        return toolSuccess(
            buildString {
                appendLine("Workouts ($safeDays days):")
                appendLine()
                appendLine(
                    workouts.joinToString("\n\n") { workout ->
                        val durationMin = Duration.between(workout.startTime, workout.endTime).toMinutes()
                        // A null or blank title falls back to the exercise type's label, so an
                        // untitled session of an unknown type shows as Workout.
                        val workoutName = workout.title?.takeIf { it.isNotBlank() } ?: workout.exerciseType.workoutTypeLabel()
                        buildString {
                            appendLine("- $workoutName | ${formatter.format(workout.startTime)}")
                            append("  Duration: $durationMin min")
                        }
                    }
                )
                appendLine()
                appendLine("Total workouts: ${workouts.size}")
                append("Total duration: $totalMinutes min")
            }
        )
    }

    /**
     * Mixes two kinds of window: steps and heart rate run from local midnight today, while sleep
     * and workouts cover the rolling seven days before now.
     */
    private suspend fun fetchSummary(): ToolResult {
        val now = Instant.now(clock)
        val zoneId = this.zoneId
        val todayStart = now.atZone(zoneId).toLocalDate().atStartOfDay(zoneId).toInstant()
        val weekAgo = now.minus(Duration.ofDays(7))
        val steps = gateway.readSteps(todayStart, now)
        val heartRateSamples = gateway.readHeartRateSamples(todayStart, now)
        val sleepSessions = gateway.readSleepSessions(weekAgo, now)
        val workouts = gateway.readWorkoutSessions(weekAgo, now)
        val heartRateSummary = if (heartRateSamples.isEmpty()) {
            "Heart rate: no readings today"
        } else {
            // maxByOrNull finds the latest sample without sorting. It cannot return null here,
            // because this branch runs only for a non-empty list.
            val latest = heartRateSamples.maxByOrNull { it.time }
            val average = heartRateSamples.map { it.beatsPerMinute }.average().toInt()
            "Heart rate: latest ${latest?.beatsPerMinute?.toInt()} BPM, average $average BPM"
        }
        val totalSleepHours = sleepSessions.sumOf { Duration.between(it.startTime, it.endTime).toMinutes() }.toDouble() / 60.0
        val totalWorkoutMinutes = workouts.sumOf { Duration.between(it.startTime, it.endTime).toMinutes() }
        return toolSuccess(
            buildString {
                appendLine("Health Summary:")
                appendLine()
                appendLine("- Today's steps: $steps")
                appendLine("- $heartRateSummary")
                appendLine("- Sleep (7 days): ${totalSleepHours.formatDecimal()} hours across ${sleepSessions.size} sessions")
                append("- Workouts (7 days): ${workouts.size} sessions, $totalWorkoutMinutes total minutes")
            }
        )
    }

    /**
     * Any action name other than the four data actions, including summary, maps to the union of
     * all four read permissions.
     */
    private fun requiredPermissionsFor(action: String): Set<String> =
        when (action) {
            "steps" -> readPermissionsFor(StepsRecord::class)
            "heart_rate" -> readPermissionsFor(HeartRateRecord::class)
            "sleep" -> readPermissionsFor(SleepSessionRecord::class)
            "workouts" -> readPermissionsFor(ExerciseSessionRecord::class)
            else -> readPermissionsFor(
                StepsRecord::class,
                HeartRateRecord::class,
                SleepSessionRecord::class,
                ExerciseSessionRecord::class
            )
        }

    /**
     * Building a set means the same record type passed twice adds only one permission string.
     */
    private fun readPermissionsFor(vararg recordTypes: KClass<out Record>): Set<String> =
        buildSet {
            recordTypes.forEach { recordType ->
                add(HealthPermission.getReadPermission(recordType))
            }
        }

    /**
     * Read from the clock on every access, so a clock in another zone moves both the midnight
     * boundaries and the printed times.
     */
    private val zoneId: ZoneId
        get() = clock.zone
}

/**
 * Health Connect's name of the exercise type ("strength_training" reads "Strength training");
 * an unknown type reads "Workout".
 */
private fun Int.workoutTypeLabel(): String =
    ExerciseSessionRecord.EXERCISE_TYPE_INT_TO_STRING_MAP[this]
        ?.replace('_', ' ')
        ?.replaceFirstChar { it.uppercase() }
        ?: "Workout"

/**
 * Locale.US keeps a dot as the decimal separator whatever the device locale. %.1f rounds to one
 * place, so 7.46 prints as 7.5.
 */
private fun Double.formatDecimal(): String = String.format(Locale.US, "%.1f", this)
