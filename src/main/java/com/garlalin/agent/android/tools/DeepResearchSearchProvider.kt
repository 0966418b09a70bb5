/*
 * Runs a research search for a query, asking for count results, and returns a ToolResult.
 */
package com.garlalin.agent.android.tools

import com.garlalin.agent.android.core.tool.ToolResult

interface DeepResearchSearchProvider {
    suspend fun search(query: String, count: Int): ToolResult
}
