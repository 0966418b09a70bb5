/*
 * Exposes geofence management to the agent as a single tool whose execute dispatches on the
 * "action" argument to add, remove, list or clear. Adding validates and normalizes the arguments,
 * may ask for location permission, tries to arm the entry with the monitor service, and stores the
 * entry with the resulting armed flag. Removing and clearing take entries out of the store first
 * and then disarm their ids, which keeps the store and the monitor in step. Listing only reads the
 * store and formats it.
 */
package com.garlalin.agent.android.tools

import com.garlalin.agent.android.core.tool.ToolDefinition
import com.garlalin.agent.android.core.tool.ToolParameters
import com.garlalin.agent.android.core.tool.ToolProperty
import com.garlalin.agent.android.core.tool.ToolResult
import com.garlalin.agent.android.core.tool.toolError
import com.garlalin.agent.android.core.tool.toolSuccess
import com.garlalin.agent.android.location.GeofencePermissionRequester
import com.garlalin.agent.android.state.GeofenceEntry
import com.garlalin.agent.android.state.GeofenceStore
import kotlinx.serialization.json.JsonObject
import java.util.UUID

/**
 * Manages geofence triggers: add, remove, list, or clear geofences.
 */
class GeofenceTool(
    private val store: GeofenceStore,
    private val permissionRequester: GeofencePermissionRequester? = null,
    private val monitorService: GeofenceMonitorService = NoOpGeofenceMonitorService(),
) : AndroidAgentTool {
    /**
     * The schema does not enforce the stated radius bounds or trigger values. The add action
     * applies them: it clamps an out-of-range radius and falls back to "both" for an unknown
     * trigger.
     */
    override val definition = ToolDefinition(
        name = "geofence_trigger",
        description = "Create, list, and manage geofence triggers that fire when you enter or exit a defined area.",
        parameters = ToolParameters(
            required = listOf("action"),
            properties = mapOf(
                "action" to ToolProperty(
                    "string",
                    "Action to perform",
                    enum = listOf("add", "remove", "list", "clear"),
                ),
                "name" to ToolProperty(
                    "string",
                    "Human-readable geofence name.",
                ),
                "geofence_id" to ToolProperty(
                    "string",
                    "Optional geofence ID for remove.",
                ),
                "latitude" to ToolProperty(
                    "number",
                    "Geofence center latitude.",
                ),
                "longitude" to ToolProperty(
                    "number",
                    "Geofence center longitude.",
                ),
                "radius" to ToolProperty(
                    "number",
                    "Radius in meters. Defaults to 100, min 10, max 10000.",
                ),
                "trigger_on" to ToolProperty(
                    "string",
                    "Trigger mode.",
                    enum = listOf("enter", "exit", "both"),
                ),
                "task_description" to ToolProperty(
                    "string",
                    "Task description shown when the geofence triggers.",
                ),
            ),
        ),
    )

    override suspend fun execute(arguments: JsonObject, context: ToolExecutionContext): ToolResult {
        // A missing action becomes an empty string, which matches no branch and returns the
        // unknown-action error.
        return when (arguments.string("action").orEmpty()) {
            "add" -> add(arguments)
            "remove" -> remove(arguments)
            "list" -> list()
            "clear" -> clear()
            else -> toolError("Unknown action. Valid actions: add, remove, list, clear")
        }
    }

    private suspend fun add(arguments: JsonObject): ToolResult {
        val name = arguments.string("name") ?: return toolError("Missing name")
        val lat = arguments.double("latitude") ?: return toolError("Missing latitude")
        val lon = arguments.double("longitude") ?: return toolError("Missing longitude")
        // Radius defaults to 100 and is clamped, so 5 becomes 10 and 25000 becomes 10000.
        val radius = (arguments.double("radius") ?: 100.0).coerceIn(10.0, 10000.0)
        // The trigger is lowercased before the check, so "ENTER" is stored as "enter". An absent
        // or unrecognized value becomes "both".
        val trigger = arguments.string("trigger_on")
            ?.lowercase()
            ?.takeIf { it in setOf("enter", "exit", "both") }
            ?: "both"
        val taskDescription = arguments.string("task_description").orEmpty()
        // With no requester the status is null, and the checks below treat null as not denied, so
        // arming is still attempted.
        val permissionStatus = permissionRequester?.requestPermissions()

        // The id is the first 8 characters of a random UUID, lowercased. The success text quotes
        // it back so it can later be passed to remove.
        val entry = GeofenceEntry(
            id = UUID.randomUUID().toString().take(8).lowercase(),
            name = name,
            latitude = lat,
            longitude = lon,
            radius = radius,
            triggerOn = trigger,
            taskDescription = taskDescription,
        )
        // Only an explicit foreground denial skips the monitor. The entry is still saved, with
        // isArmed set to false.
        val arming = if (permissionStatus?.foregroundGranted == false) {
            GeofenceArmResult(
                armed = false,
                message = "Location permission was not granted, so the geofence is saved but not monitoring yet.",
            )
        } else {
            monitorService.arm(entry)
        }
        // The stored copy carries the armed flag from arming, and the reply describes the entry
        // that put returns.
        val saved = store.put(entry.copy(isArmed = arming.armed))
        return toolSuccess(
            buildString {
                append("Geofence added: ${saved.name} [id: ${saved.id}]")
                append("\nCenter: ${saved.latitude}, ${saved.longitude}")
                append("\nRadius: ${saved.radius.toInt()} m")
                append("\nTrigger: ${saved.triggerOn}")
                append("\nStatus: ${if (saved.isArmed) "Monitoring active" else "Saved, not armed"}")
                arming.message?.let { append("\nNote: $it") }
                // A background denial only adds a note and leaves the armed status unchanged.
                if (permissionStatus?.backgroundGranted == false) {
                    append("\nBackground location is not granted.")
                }
                if (saved.taskDescription.isNotBlank()) {
                    append("\nTask: ${saved.taskDescription}")
                }
            },
        )
    }

    private suspend fun remove(arguments: JsonObject): ToolResult {
        // When both geofence_id and name are given, geofence_id is used. removeMatching can return
        // several entries, and all of them are disarmed and listed in the reply.
        val identifier = arguments.string("geofence_id")
            ?: arguments.string("name")
            ?: return toolError("Missing geofence_id or name")
        val removed = store.removeMatching(identifier)
        if (removed.isEmpty()) return toolError("No geofence found for \"$identifier\"")
        // Disarming happens only after the store removal and only for the ids actually removed, so
        // a miss returns an error before the monitor is touched.
        monitorService.disarm(removed.map { it.id })
        return toolSuccess(
            "Removed ${removed.size} geofence(s): ${
                removed.joinToString { "${it.name} [${it.id}]" }
            }",
        )
    }

    private fun list(): ToolResult {
        val geofences = store.list()
        if (geofences.isEmpty()) return toolSuccess("No geofences configured.")
        return toolSuccess(
            buildString {
                appendLine("Geofences:")
                geofences.forEach { geofence ->
                    append("- ${geofence.name} [${geofence.id}]")
                    append(" — ${geofence.radius.toInt()} m, trigger=${geofence.triggerOn}, status=${if (geofence.isArmed) "armed" else "saved"}")
                    // A timestamp that does not parse as an ISO instant is shown as its raw text.
                    geofence.lastTriggeredAt?.let { append(", last=${it.parseIsoInstant()?.formatInstant() ?: it}") }
                    geofence.lastTransition?.let { append(" ($it)") }
                    appendLine()
                    // Each entry ends with a newline, and trimEnd drops the last one from the
                    // final text.
                    append("  Center: ${geofence.latitude}, ${geofence.longitude}\n")
                    if (geofence.taskDescription.isNotBlank()) {
                        append("  Task: ${geofence.taskDescription}\n")
                    }
                }
            }.trimEnd(),
        )
    }

    private suspend fun clear(): ToolResult {
        // The removed entries are returned so their ids can be disarmed. An empty store still
        // succeeds and reports zero.
        val removed = store.clear()
        monitorService.disarm(removed.map { it.id })
        return toolSuccess("Cleared ${removed.size} geofence(s).")
    }
}
