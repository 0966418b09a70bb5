/*
 * Searches asynchronously, returning up to count entries, wrapped in Result.
 */
package com.garlalin.agent.android.tools

interface WebSearchService {
    suspend fun search(query: String, count: Int = 5): Result<List<WebSearchResultEntry>>
}
