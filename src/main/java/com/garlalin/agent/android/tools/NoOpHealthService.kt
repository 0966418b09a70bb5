/*
 * Health service that answers every action and day count with the same tool error saying Health
 * Connect is unavailable.
 */
package com.garlalin.agent.android.tools

import com.garlalin.agent.android.core.tool.ToolResult
import com.garlalin.agent.android.core.tool.toolError

class NoOpHealthService : HealthService {
    override suspend fun execute(action: String, days: Int?): ToolResult =
        toolError("Health Connect is unavailable in the current Android environment.")
}
