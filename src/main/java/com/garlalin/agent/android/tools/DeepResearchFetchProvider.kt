/*
 * Fetches a URL for research, given a maximum length, and returns the outcome as a ToolResult.
 */
package com.garlalin.agent.android.tools

import com.garlalin.agent.android.core.tool.ToolResult

interface DeepResearchFetchProvider {
    suspend fun fetch(url: String, maxLength: Int): ToolResult
}
