/*
 * Adapts the deep-research fetch interface to the web fetch tool. Each call packs the URL and
 * length limit into a JSON argument object that asks for text format, and returns the tool's
 * result unchanged.
 */
package com.garlalin.agent.android.tools

import com.garlalin.agent.android.core.tool.ToolResult

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class ToolBackedDeepResearchFetchProvider(
    private val tool: WebFetchTool = WebFetchTool()
) : DeepResearchFetchProvider {
    override suspend fun fetch(url: String, maxLength: Int): ToolResult {
        val params = buildJsonObject {
            put("url",        url)
            put("max_length", maxLength)
            put("format",     "text")
        }
        return tool.execute(params, ToolExecutionContext())
    }
}
