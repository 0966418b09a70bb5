/*
 * Runs a web search by fetching the DuckDuckGo HTML results page for the encoded query and passing
 * the body to parseDuckDuckGoResults with the count limit. runCatching turns every thrown failure
 * into a failed Result, including network errors and the non-2xx status error raised below.
 */
package com.garlalin.agent.android.tools

import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

class DuckDuckGoWebSearchService(
    private val callFactory: Call.Factory = OkHttpClient(),
    private val baseUrl: String = "https://html.duckduckgo.com",
) : WebSearchService {
    override suspend fun search(
        query: String,
        count: Int,
    ): Result<List<WebSearchResultEntry>> =
        runCatching {
            val request = Request.Builder()
                .url("${baseUrl.trimEnd('/')}/html/?q=${encodeStoreQuery(query)}")
                .header("User-Agent", "Mozilla/5.0 (Android 15; Mobile; rv:136.0) Gecko/136.0 Firefox/136.0")
                .get()
                .build()
            // execute() blocks until the response arrives, and use closes the response once
            // parsing returns or throws.
            callFactory.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    error("Web search failed (HTTP ${response.code})")
                }
                parseDuckDuckGoResults(response.body?.string().orEmpty(), count)
            }
        }
}
