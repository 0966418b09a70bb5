/*
 * Exposes an agent tool that turns focus mode on or off, reports it, or starts a timed session by
 * reading and replacing the snapshot held in a FocusModeStore. The execute method dispatches on
 * the "action" argument. Enable builds a whole new snapshot from the arguments, disable writes a
 * default snapshot, status only reads, and schedule checks the duration before handing off to
 * enable. The tool keeps no state of its own, and nothing here expires a session; status only
 * reports a passed end time.
 */
package com.garlalin.agent.android.tools

import com.garlalin.agent.android.core.tool.ToolDefinition
import com.garlalin.agent.android.core.tool.ToolParameters
import com.garlalin.agent.android.core.tool.ToolProperty
import com.garlalin.agent.android.core.tool.ToolResult
import com.garlalin.agent.android.core.tool.toolError
import com.garlalin.agent.android.core.tool.toolSuccess
import com.garlalin.agent.android.state.FocusModeSnapshot
import com.garlalin.agent.android.state.FocusModeStore
import kotlinx.serialization.json.JsonObject

/**
 * Focus mode management for the Android agent.
 *
 * Reads and updates the focus-mode state held in a [FocusModeStore].
 */
class FocusModeTool(
    private val store: FocusModeStore,
) : AndroidAgentTool {
    override val definition: ToolDefinition = ToolDefinition(
        name = "focus_mode",
        description = "Manage focus/Do Not Disturb mode for the Android agent: mute channel notifications, pause background channels, set auto-replies, and schedule focus sessions.",
        parameters = ToolParameters(
            properties = mapOf(
                "action" to ToolProperty("string", "Action to perform", listOf("enable", "disable", "status", "schedule")),
                "duration_minutes" to ToolProperty("integer", "Duration in minutes for enable/schedule. 0 means indefinite."),
                "auto_reply" to ToolProperty("string", "Auto-reply message during focus mode."),
                "mute_channels" to ToolProperty("boolean", "Whether to mute all channel notifications."),
                "pause_channels" to ToolProperty("boolean", "Whether to pause channel polling entirely."),
            ),
            required = listOf("action"),
        ),
    )

    override suspend fun execute(arguments: JsonObject, context: ToolExecutionContext): ToolResult {
        // A missing action becomes the empty string and falls through to the error branch.
        return when (arguments.string("action") ?: "") {
            "enable" -> enableFocus(arguments)
            "disable" -> disableFocus()
            "status" -> status()
            "schedule" -> schedule(arguments)
            else -> toolError("Unknown action. Use enable, disable, status, or schedule.")
        }
    }

    private fun enableFocus(arguments: JsonObject): ToolResult {
        // A missing or negative duration becomes 0, which means no end time. For example, 30 gives
        // an end time of now plus 1,800,000 ms.
        val durationMinutes = arguments.int("duration_minutes")?.coerceAtLeast(0) ?: 0
        val autoReply = arguments.string("auto_reply")?.takeIf { it.isNotBlank() }
        // When the flags are absent, muting defaults to true and pausing to false.
        val muteChannels = arguments.bool("mute_channels") ?: true
        val pauseChannels = arguments.bool("pause_channels") ?: false
        val endTime = if (durationMinutes > 0) {
            System.currentTimeMillis() + durationMinutes.toLong() * 60_000L
        } else {
            null
        }
        // The update lambda ignores the previous snapshot, so every enable replaces all fields.
        // Options left out revert to the defaults above instead of keeping earlier values.
        store.update {
            FocusModeSnapshot(
                isActive = true,
                endTimeEpochMillis = endTime,
                autoReply = autoReply,
                muteChannels = muteChannels,
                pauseChannels = pauseChannels,
            )
        }
        val message = buildString {
            append("Focus mode enabled.")
            if (durationMinutes > 0) append(" Will auto-disable in $durationMinutes minutes.")
            if (muteChannels) append(" Channel notifications muted.")
            if (pauseChannels) append(" All channels paused.")
            if (autoReply != null) append(" Auto-reply: \"$autoReply\"")
        }
        return toolSuccess(message)
    }

    private fun disableFocus(): ToolResult {
        // This replaces the whole snapshot with the constructor defaults of FocusModeSnapshot.
        store.update { FocusModeSnapshot() }
        return toolSuccess("Focus mode disabled. Channels reconnecting.")
    }

    private fun status(): ToolResult {
        val snapshot = store.snapshot()
        val lines = mutableListOf("Focus Mode: ${if (snapshot.isActive) "Active" else "Inactive"}")
        if (snapshot.isActive) {
            lines += "Notifications muted: ${snapshot.muteChannels}"
            when (val endTime = snapshot.endTimeEpochMillis) {
                null -> lines += "Duration: indefinite"
                else -> if (endTime > System.currentTimeMillis()) {
                    // The clock is read again here, so the coerce keeps the result from going
                    // negative if time passes endTime after the check. Integer division truncates,
                    // so 90,000 ms left shows as 1 minute.
                    val minutesLeft = ((endTime - System.currentTimeMillis()) / 60_000L).toInt().coerceAtLeast(0)
                    lines += "Time remaining: $minutesLeft minutes"
                } else {
                    // The snapshot stays active; status never clears it.
                    lines += "Scheduled end time has passed (will disable on next check)"
                }
            }
            snapshot.autoReply?.let { lines += "Auto-reply: \"$it\"" }
            lines += "Channels paused: ${snapshot.pauseChannels}"
        }
        return toolSuccess(lines.joinToString("\n"))
    }

    private fun schedule(arguments: JsonObject): ToolResult {
        val durationMinutes = arguments.int("duration_minutes")
        // Unlike enable, schedule rejects a missing, zero or negative duration, so a scheduled
        // session always has an end time.
        if (durationMinutes == null || durationMinutes <= 0) {
            return toolError("duration_minutes is required and must be > 0 for schedule")
        }
        // Enable reads the same arguments again, so the duration checked above is the one used.
        return enableFocus(arguments)
    }
}
