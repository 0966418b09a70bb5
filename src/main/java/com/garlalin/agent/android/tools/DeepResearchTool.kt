/*
 * Builds a Markdown research report for one query: it expands the query into sub-queries, searches
 * for them concurrently through the search provider, keeps one result per host, fetches the
 * leading sources concurrently through the fetch provider, and picks the sentences of each fetched
 * page that mention query words. execute runs every step in order and appends lines to a single
 * list that is joined with newlines at the end. The depth setting decides how many sub-queries,
 * results per search and fetched pages are used. When no page yields text, the report lists search
 * snippets instead.
 */
package com.garlalin.agent.android.tools

import com.garlalin.agent.android.core.tool.ToolDefinition
import com.garlalin.agent.android.core.tool.ToolParameters
import com.garlalin.agent.android.core.tool.ToolProperty
import com.garlalin.agent.android.core.tool.ToolResult
import com.garlalin.agent.android.core.tool.toolError
import com.garlalin.agent.android.core.tool.toolSuccess
import java.net.URL
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.JsonObject

/**
 * Conducts deep multi-step research by generating sub-queries, searching in
 * parallel, fetching source pages, and synthesizing results.
 */
class DeepResearchTool(
    private val searchProvider: DeepResearchSearchProvider = ToolBackedDeepResearchSearchProvider(),
    private val fetchProvider: DeepResearchFetchProvider = ToolBackedDeepResearchFetchProvider(),
) : AndroidAgentTool {
    override val definition = ToolDefinition(
        name = "deep_research",
        description = "Conduct deep multi-step research: generate sub-queries, search in parallel, fetch source pages, and synthesize structured findings with citations.",
        parameters = ToolParameters(
            properties = mapOf(
                "query" to ToolProperty("string", "Research topic or question"),
                "depth" to ToolProperty(
                    type = "string",
                    description = "quick, standard, or thorough",
                    enum = listOf("quick", "standard", "thorough"),
                ),
                "focus" to ToolProperty("string", "Optional focus area such as technical, business, or historical"),
                "max_sources" to ToolProperty("integer", "Maximum number of fetched sources"),
            ),
            required = listOf("query"),
        ),
    )

    override suspend fun execute(arguments: JsonObject, context: ToolExecutionContext): ToolResult {
        // A query that is missing or only whitespace trims to empty and ends the call with an
        // error before any search runs.
        val query = arguments.string("query")?.trim().orEmpty()
        if (query.isEmpty()) return toolError("Missing required parameter: query")
        // A blank depth becomes "standard". Any other unknown value is printed as given, but
        // configFor gives it the standard numbers.
        val depth = arguments.string("depth")?.takeIf { it.isNotBlank() } ?: "standard"
        val focus = arguments.string("focus")
        // For example, "thorough" with no max_sources gives 8 sub-queries, 3 results kept per
        // search and at most 12 fetched pages. A max_sources of 0 fetches nothing and leads to the
        // snippet fallback.
        val config = configFor(depth, arguments.int("max_sources"))

        val report = mutableListOf<String>()
        report += "# Deep Research: $query"
        report += ""
        report += "**Depth:** $depth | **Sub-queries:** ${config.queryCount} | **Max sources:** ${config.maxSources}"
        report += ""

        val subQueries = generateSubQueries(query, focus, config.queryCount)
        report += "## Research Plan"
        report += ""
        subQueries.forEachIndexed { i, sq -> report += "${i + 1}. $sq" }
        report += ""

        val searchResults = searchInParallel(subQueries, config.fetchPerQuery)
        // Results stay in sub-query order, so the main query's hits come first and are the first
        // to be fetched.
        val allSources = deduplicateSources(searchResults)

        report += "## Search Phase"
        report += ""
        report += "Found ${allSources.size} unique sources across ${subQueries.size} searches."
        report += ""

        val sourcesToFetch = allSources.take(config.maxSources)
        report += "## Sources Analyzed"
        report += ""

        // The returned list lines up with sourcesToFetch by position, which is why
        // getOrNull(index) below pairs each text with its source. Failed or blank fetches are
        // skipped.
        val fetchedSources = fetchInParallel(sourcesToFetch.map { it.url })
        val fetchedContent = mutableListOf<ResearchSourceText>()
        fetchedSources.forEachIndexed { index, content ->
            val source = sourcesToFetch.getOrNull(index)
            if (source != null && content != null && content.isNotBlank()) {
                // This holds the full fetched URL, shown under the title and kept for the Sources
                // list.
                val domain = source.url
                fetchedContent += ResearchSourceText(source.title, domain, content)
                // Numbers here follow the position among attempted URLs, so skipped fetches leave
                // gaps.
                report += "[${index + 1}] **${source.title}**"
                report += "    $domain"
                report += "    _${content.take(200).replace('\n', ' ')}..._"
                report += ""
            }
        }

        // Reached when every fetch failed or returned blank text. Up to 10 deduplicated search
        // results are listed, whatever max_sources is.
        if (fetchedContent.isEmpty()) {
            report += "_No sources could be fetched. Showing search snippets only._"
            report += ""
            report += "## Findings (from search snippets)"
            report += ""
            allSources.take(10).forEach { snippet ->
                report += "- **${snippet.title}**: ${snippet.snippet} ([source](${snippet.url}))"
            }
            report += ""
            report += "---"
            report += "_Research completed with $depth depth._"
            return toolSuccess(report.joinToString("\n"))
        }

        // Build findings by extracting key claims from each source
        report += "## Key Findings"
        report += ""
        // This index counts fetched pages only, so it matches the numbered Sources list at the
        // end.
        fetchedContent.forEachIndexed { index, source ->
            val keyPoints = extractKeyPoints(source.content, query)
            if (keyPoints.isNotEmpty()) {
                report += "### From: ${source.title} [${index + 1}]"
                keyPoints.forEach { point -> report += "- $point" }
                report += ""
            }
        }

        report += "## Summary"
        report += ""
        report += "Analyzed **${fetchedContent.size}** sources across **${subQueries.size}** research angles for: _${query}_"
        report += ""

        report += "## Sources"
        report += ""
        fetchedContent.forEachIndexed { index, source ->
            report += "${index + 1}. [${source.title}](${source.url})"
        }
        report += ""
        report += "---"
        report += "_Research completed with $depth depth._"

        return toolSuccess(report.joinToString("\n"))
    }

    /**
     * The override replaces only maxSources. The query count and results per search always come
     * from the depth.
     */
    private fun configFor(depth: String, maxSourcesOverride: Int?): DepthConfig = when (depth) {
        "quick" -> DepthConfig(queryCount = 3, fetchPerQuery = 1, maxSources = maxSourcesOverride ?: 3)
        "thorough" -> DepthConfig(queryCount = 8, fetchPerQuery = 3, maxSources = maxSourcesOverride ?: 12)
        else -> DepthConfig(queryCount = 5, fetchPerQuery = 2, maxSources = maxSourcesOverride ?: 6)
    }

    /**
     * The main query always comes first, then patterns in their listed order until count is
     * reached. With count 3 and focus "technical", the query "X" yields "X", "technical: X
     * overview" and the next pattern. A count of 1 or less still returns the main query, and at
     * most 9 queries come back.
     */
    private fun generateSubQueries(main: String, focus: String?, count: Int): List<String> {
        val queries = mutableListOf(main)
        val qualifier = if (focus != null) "$focus: " else ""

        val patterns = listOf(
            "${qualifier}$main overview",
            "${qualifier}$main latest developments 2025 2026",
            "${qualifier}$main key facts statistics",
            "${qualifier}$main expert analysis",
            "${qualifier}$main comparison alternatives",
            "${qualifier}$main problems challenges",
            "${qualifier}$main future outlook predictions",
            "${qualifier}$main case studies examples",
        )

        patterns.forEach { pattern ->
            if (queries.size < count) queries += pattern
        }
        return queries
    }

    /**
     * Each search asks for 5 results and keeps the first countPerQuery. An error result gives an
     * empty list, so that sub-query adds nothing. awaitAll keeps the input order.
     */
    private suspend fun searchInParallel(queries: List<String>, countPerQuery: Int): List<List<ParsedResult>> = coroutineScope {
        queries.map { query ->
            async {
                val result = searchProvider.search(query, count = 5)
                if (result.isError) emptyList()
                else parseSearchResultUrls(result.content).take(countPerQuery)
            }
        }.awaitAll()
    }

    /**
     * Page text is capped at 3000 characters per fetch, and an error result becomes null in the
     * same position as its URL.
     */
    private suspend fun fetchInParallel(urls: List<String>): List<String?> = coroutineScope {
        urls.map { url ->
            async {
                val result = fetchProvider.fetch(url, maxLength = 3000)
                if (result.isError) null else result.content
            }
        }.awaitAll()
    }

    /**
     * Only the first result per host is kept, so two articles on the same site count as one
     * source. A URL that cannot be parsed is compared as its whole string.
     */
    private fun deduplicateSources(searchResults: List<List<ParsedResult>>): List<ParsedResult> {
        val seenUrls = mutableSetOf<String>()
        return searchResults.flatten().filter { r ->
            val domain = runCatching { URL(r.url).host }.getOrElse { r.url }
            seenUrls.add(domain)
        }
    }

    /**
     * Extracts search results from the clean text output of a search tool.
     *
     * Expected format:
     * ```
     * 1. Title
     *    URL: https://example.com
     *    Snippet text...
     * ```
     */
    private fun parseSearchResultUrls(text: String): List<ParsedResult> {
        // An entry is only emitted when a later numbered line or the end of the text closes it,
        // and only if a URL line was seen. A title with no URL is dropped.
        val results = mutableListOf<ParsedResult>()
        var currentTitle = ""
        var currentUrl = ""
        var currentSnippet = ""

        text.lineSequence().forEach { line ->
            val trimmed = line.trim()
            when {
                trimmed.startsWith("URL: ") -> {
                    currentUrl = trimmed.removePrefix("URL: ").trim()
                }
                // This check comes before the snippet case, so a snippet line that begins with a
                // number and a dot starts a new entry.
                Regex("^\\d+\\.\\s+").containsMatchIn(trimmed) -> {
                    if (currentUrl.isNotEmpty()) {
                        results += ParsedResult(currentTitle, currentUrl, currentSnippet)
                    }
                    currentTitle = trimmed.replace(Regex("^\\d+\\.\\s+"), "")
                    currentUrl = ""
                    currentSnippet = ""
                }
                // Only non-empty lines after the URL count as snippet text, and each one
                // overwrites the last, so the final such line is kept.
                trimmed.isNotEmpty() && currentUrl.isNotEmpty() -> {
                    currentSnippet = trimmed
                }
            }
        }
        if (currentUrl.isNotEmpty()) {
            results += ParsedResult(currentTitle, currentUrl, currentSnippet)
        }
        return results
    }

    private fun extractKeyPoints(content: String, query: String): List<String> {
        // Only words longer than 3 characters are used. They are matched as substrings, so
        // "coroutine" also scores inside "coroutines".
        val queryWords = query.lowercase().split(Regex("\\s+")).filter { it.length > 3 }.toSet()
        // Sentences are split at periods, exclamation and question marks and newlines, so decimals
        // and URLs also break sentences. Only pieces 31 to 299 characters long are kept.
        val sentences = content.split(Regex("[.!?\\n]+")).map { it.trim() }.filter { it.length in 31..299 }
        // A sentence's score is how many distinct query words it contains. Sentences with no match
        // are dropped, and up to 4 come back, highest score first. The sort is stable, so ties
        // keep their page order.
        return sentences
            .map { s -> s to queryWords.count { it in s.lowercase() } }
            .sortedByDescending { it.second }
            .filter { it.second > 0 }
            .take(4)
            .map { it.first }
    }

    /**
     * queryCount caps the sub-queries, fetchPerQuery caps the results kept from each search, and
     * maxSources caps the pages fetched after deduplication.
     */
    private data class DepthConfig(
        val queryCount: Int,
        val fetchPerQuery: Int,
        val maxSources: Int,
    )

    private data class ParsedResult(
        val title: String,
        val url: String,
        val snippet: String,
    )

    private data class ResearchSourceText(
        val title: String,
        val url: String,
        val content: String,
    )
}
