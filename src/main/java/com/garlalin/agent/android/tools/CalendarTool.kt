/*
 * Exposes calendar listing and creation to the agent as a tool named calendar, delegating data
 * access to the injected CalendarService. execute dispatches on the action argument to list or
 * create, and each checks its permission before reading other arguments. list formats up to 20
 * upcoming events as text, while create parses ISO-8601 dates and reports the entry the service
 * returns. Problems are reported as toolError results.
 */
package com.garlalin.agent.android.tools

import com.garlalin.agent.android.core.tool.ToolDefinition
import com.garlalin.agent.android.core.tool.ToolParameters
import com.garlalin.agent.android.core.tool.ToolProperty
import com.garlalin.agent.android.core.tool.ToolResult
import com.garlalin.agent.android.core.tool.toolError
import com.garlalin.agent.android.core.tool.toolSuccess

import kotlinx.serialization.json.JsonObject

class CalendarTool(
    private val calendarService: CalendarService,
) : AndroidAgentTool {
    override val definition = ToolDefinition(
        name = "calendar",
        description = "View and create calendar events in the Android calendar provider.",
        parameters = ToolParameters(
            properties = mapOf(
                "action" to ToolProperty("string", "Action to perform", listOf("list", "create")),
                "title" to ToolProperty("string", "Event title for create"),
                "start_date" to ToolProperty("string", "Start date in ISO8601 format"),
                "end_date" to ToolProperty("string", "End date in ISO8601 format"),
                "days_ahead" to ToolProperty("integer", "Days to look ahead for list"),
            ),
            required = listOf("action"),
        ),
    )

    /**
     * A missing action becomes the empty string and lands in the unknown-action error.
     */
    override suspend fun execute(arguments: JsonObject, context: ToolExecutionContext): ToolResult =
        when (arguments.string("action").orEmpty()) {
            "list" -> list(arguments)
            "create" -> create(arguments)
            else -> toolError("Unknown action. Valid actions: list, create")
        }

    private fun list(args: JsonObject): ToolResult {
        if (!calendarService.canRead()) {
            return toolError("Calendar access denied. Grant calendar permissions in Android settings.")
        }
        // Falls back to seven days when args.int yields null, such as for an absent days_ahead.
        val daysAhead = args.int("days_ahead") ?: 7
        val events = calendarService.listUpcoming(daysAhead, limit = 20)
        if (events.isEmpty()) {
            // Only the reported day count is clamped to 1..365, so 500 reads as 365, while
            // listUpcoming receives the raw value.
            return toolSuccess("No events in the next ${daysAhead.coerceIn(1, 365)} days.")
        }
        return buildString {
            appendLine("Events for the next ${daysAhead.coerceIn(1, 365)} days:")
            appendLine()
            for (event in events) {
                appendLine("- ${event.title}")
                appendLine("  ${event.startDate.formatInstant()} -> ${event.endDate.formatInstant()}")
                // Null and blank locations are both omitted.
                event.location?.takeIf { it.isNotBlank() }?.let { appendLine("  Location: $it") }
                appendLine()
            }
        }.trimEnd().let(::toolSuccess)
    }

    private fun create(args: JsonObject): ToolResult {
        if (!calendarService.canWrite()) {
            return toolError("Calendar write access denied. Grant calendar permissions in Android settings.")
        }
        val title = args.string("title") ?: return toolError("Missing title for event")
        val startDate = args.string("start_date")?.parseIsoInstant() ?: return toolError("Missing or invalid start_date (ISO8601)")
        // Unlike start_date, a missing or unparsable end_date is not an error; it defaults to one
        // hour later, so a 10:00 start ends at 11:00.
        val endDate = args.string("end_date")?.parseIsoInstant()
            ?: startDate.plusSeconds(3_600)
        val created = calendarService.createEvent(title, startDate, endDate)
            ?: return toolError("Failed to create event in the Android calendar provider.")
        // The message uses the start date from the service's returned entry, not the parsed
        // argument.
        return toolSuccess("Event created: \"$title\" on ${created.startDate.formatInstant()}")
    }
}
