package com.garlalin.agent.android.tools

import com.garlalin.agent.android.core.tool.ToolDefinition
import com.garlalin.agent.android.core.tool.ToolParameters
import com.garlalin.agent.android.core.tool.ToolProperty
import com.garlalin.agent.android.core.tool.ToolResult
import kotlinx.serialization.json.JsonObject

/**
 * Reads Health Connect steps, heart rate, sleep and workout data through the health service.
 */
class HealthTool(
    private val healthService: HealthService,
) : AndroidAgentTool {
    /**
     * days is declared as a number in the schema but is read with int, so the service gets an Int
     * or null.
     */
    override val definition = ToolDefinition(
        name = "health",
        description = "Read Health Connect steps, heart rate, sleep and workout data.",
        parameters = ToolParameters(
            properties = mapOf(
                "action" to ToolProperty(
                    "string",
                    "Action to perform",
                    listOf("steps", "heart_rate", "sleep", "workouts", "summary", "status", "request_permissions", "install_or_update"),
                ),
                "days" to ToolProperty("number", "Number of days to read (steps, heart_rate, sleep, workouts)"),
            ),
            required = listOf("action"),
        ),
    )

    // The service answers an unknown or missing action with the list of valid actions.
    override suspend fun execute(arguments: JsonObject, context: ToolExecutionContext): ToolResult =
        healthService.execute(arguments.string("action").orEmpty(), arguments.int("days"))
}
