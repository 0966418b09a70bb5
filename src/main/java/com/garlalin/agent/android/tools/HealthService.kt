package com.garlalin.agent.android.tools

import com.garlalin.agent.android.core.tool.ToolResult

/**
 * Runs one health action (steps, heart_rate, sleep, workouts, summary, status,
 * request_permissions, install_or_update); days is optional and defaulted per action.
 */
interface HealthService {
    /**
     * days is null when the caller gave none, and the service then uses the action's default.
     */
    suspend fun execute(action: String, days: Int?): ToolResult
}
