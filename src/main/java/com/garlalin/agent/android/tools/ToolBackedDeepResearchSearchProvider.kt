/*
 * Adapts the deep-research search interface to the web search tool. It passes the query and result
 * count as JSON arguments with a new execution context, and returns the tool's result as is.
 */
package com.garlalin.agent.android.tools

import com.garlalin.agent.android.core.tool.ToolResult

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class ToolBackedDeepResearchSearchProvider(
    private val tool: WebSearchTool = WebSearchTool()
) : DeepResearchSearchProvider {
    override suspend fun search(query: String, count: Int): ToolResult {
        val params = buildJsonObject {
            put("query", query)
            put("count", count)
        }
        return tool.execute(params, ToolExecutionContext())
    }
}
