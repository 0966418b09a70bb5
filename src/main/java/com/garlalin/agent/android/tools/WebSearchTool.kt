/*
 * Provides web search as an agent tool. It checks the query and count arguments, passes them to
 * the injected search service and turns the service's Result into tool output. A successful search
 * becomes a numbered text list, an empty one a no-results message, and a failure a tool error
 * carrying the exception message.
 */
package com.garlalin.agent.android.tools

import com.garlalin.agent.android.core.tool.ToolDefinition
import com.garlalin.agent.android.core.tool.ToolParameters
import com.garlalin.agent.android.core.tool.ToolProperty
import com.garlalin.agent.android.core.tool.ToolResult
import com.garlalin.agent.android.core.tool.toolError
import com.garlalin.agent.android.core.tool.toolSuccess

import kotlinx.serialization.json.JsonObject

/**
 * 联网搜索工具
 *
 * 当其他信息工具无法满足需求时，作为广泛的网页搜索兜底，返回标题、URL 与摘要。
 * 默认使用 DuckDuckGo 搜索服务。
 */
class WebSearchTool(
    private val searchService: WebSearchService = DuckDuckGoWebSearchService(),
) : AndroidAgentTool {

    /**
     * The schema gives count no bounds, but execute limits it to the range 1 to 10.
     */
    override val definition = ToolDefinition(
        name = "web_search",
        description = "Search the web and return titles, URLs, and snippets. Use it as a broad Android fallback when another information tool cannot help.",
        parameters = ToolParameters(
            properties = mapOf(
                "query" to ToolProperty(
                    type = "string",
                    description = "Search query",
                ),
                "count" to ToolProperty(
                    type = "integer",
                    description = "Number of results to return (default 5)",
                ),
            ),
            required = listOf("query"),
        ),
    )

    override suspend fun execute(
        arguments: JsonObject,
        context: ToolExecutionContext,
    ): ToolResult {
        // A query that is only whitespace trims to empty and is rejected, the same as a null
        // lookup result.
        val query = arguments.string("query")?.trim().orEmpty()
        if (query.isEmpty()) return toolError("Missing required parameter: query")

        // A count of 50 becomes 10, 0 becomes 1, and an absent count becomes 5.
        val count = (arguments.int("count") ?: 5).coerceIn(1, 10)
        return searchService.search(query, count).fold(
            onSuccess = { results ->
                if (results.isEmpty()) {
                    toolSuccess("No results found for: $query")
                } else {
                    toolSuccess(
                        buildString {
                            appendLine("Search results for \"$query\":")
                            appendLine()
                            // Entries are numbered from 1, with the URL indented below and the
                            // snippet shown only when it is not blank. A blank line separates
                            // entries, and trimEnd drops the final line break.
                            results.forEachIndexed { index, result ->
                                appendLine("${index + 1}. ${result.title}")
                                appendLine("   URL: ${result.url}")
                                if (result.snippet.isNotBlank()) {
                                    appendLine("   ${result.snippet}")
                                }
                                if (index != results.lastIndex) appendLine()
                            }
                        }.trimEnd(),
                    )
                }
            },
            onFailure = { throwable ->
                toolError(throwable.message ?: "Web search failed")
            },
        )
    }
}
