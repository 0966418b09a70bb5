/*
 * Fetches one web page and returns a single view of it, chosen by an extraction mode, as a tool
 * result. execute checks and normalizes the URL, clamps the length limit, then runs the blocking
 * request on the IO dispatcher. From that one response body it derives the title, stripped text,
 * links and images, then picks one by mode. Network and parsing exceptions become error results
 * instead of propagating.
 */
package com.garlalin.agent.android.tools

import com.garlalin.agent.android.core.tool.ToolDefinition
import com.garlalin.agent.android.core.tool.ToolParameters
import com.garlalin.agent.android.core.tool.ToolProperty
import com.garlalin.agent.android.core.tool.ToolResult
import com.garlalin.agent.android.core.tool.toolError
import com.garlalin.agent.android.core.tool.toolSuccess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import java.net.URL

/**
 * The call factory can be injected, and defaults to a fresh OkHttpClient.
 */
class WebFetchTool(private val callFactory: Call.Factory = OkHttpClient()) : AndroidAgentTool {
    override val definition = ToolDefinition(
        name = "web_fetch",
        description = "Fetch and parse web page content from a URL with text, html, links, images, metadata or markdown extraction.",
        parameters = ToolParameters(
            properties = mapOf(
                "url" to ToolProperty(type = "string", description = "URL to fetch"),
                "extract_mode" to ToolProperty(type = "string", description = "Extraction mode", enum = listOf("text", "html", "markdown", "links", "images", "metadata")),
                "max_length" to ToolProperty(type = "number", description = "Maximum content length"),
                "timeout" to ToolProperty(type = "number", description = "Timeout in seconds"),
            ),
            required = listOf("url"),
        ),
    )

    override suspend fun execute(arguments: JsonObject, context: ToolExecutionContext): ToolResult {
        val rawUrl = arguments.string("url")?.trim().orEmpty()
        if (rawUrl.isEmpty()) return toolError("Missing URL")
        val url = normalizeUrl(rawUrl)
        if (!isValidUrl(url)) return toolError("Invalid URL: \"$rawUrl\". Must be a valid http/https URL.")
        val mode = arguments.string("extract_mode") ?: "text"
        // A missing limit becomes 10000, 5 is raised to 100 and 80000 is capped at 50000.
        val maxLength = (arguments.int("max_length") ?: 10_000).coerceIn(100, 50_000)
        val request = Request.Builder().url(url).header("User-Agent", "Spectrion-Android/0.1").build()
        return withContext(Dispatchers.IO) {
            // execute() blocks, so it must stay inside the IO context. use closes the response
            // even on the early error return.
            runCatching { callFactory.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@runCatching toolError("Fetch failed (${response.code}): ${response.message}")
                val html = response.body?.string().orEmpty()
                // A non-greedy, dot-all match takes the first title, even one spanning lines. It
                // is null when absent.
                val title = Regex("<title>(.*?)</title>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)).find(html)?.groupValues?.getOrNull(1)?.trim()
                // Script and style blocks go first so their contents never survive as text. Tags
                // become spaces so neighbouring words stay apart. Truncation comes last, so the
                // limit counts visible text only.
                val text = html
                    .replace(Regex("<script[^>]*>[\\s\\S]*?</script>", RegexOption.IGNORE_CASE), "")
                    .replace(Regex("<style[^>]*>[\\s\\S]*?</style>", RegexOption.IGNORE_CASE), "")
                    .replace(Regex("<[^>]+>"), " ")
                    .replace(Regex("\\s+"), " ")
                    .trim()
                    .take(maxLength)
                // Links and images are capped at 50 each, in page order, with attribute values as
                // written.
                val links = Regex("href=[\"']([^\"']+)[\"']", RegexOption.IGNORE_CASE).findAll(html).map { it.groupValues[1] }.take(50).toList()
                val images = Regex("<img[^>]+src=[\"']([^\"']+)[\"']", RegexOption.IGNORE_CASE).findAll(html).map { it.groupValues[1] }.take(50).toList()
                // Unknown modes fall back to text. The metadata Length is the truncated text's
                // length.
                when (mode) {
                    "text" -> toolSuccess(text)
                    "html" -> toolSuccess(html.take(maxLength))
                    "links" -> toolSuccess(links.ifEmpty { listOf("No links found") }.joinToString("\n"))
                    "images" -> toolSuccess(images.ifEmpty { listOf("No images found") }.joinToString("\n"))
                    "metadata" -> toolSuccess("URL: $url\nTitle: ${title ?: "Unknown"}\nContent-Type: ${response.header("Content-Type").orEmpty()}\nLength: ${text.length}")
                    "markdown" -> toolSuccess(buildString {
                        if (!title.isNullOrBlank()) append("# $title\n\n")
                        append(text)
                    })
                    else -> toolSuccess(text)
                }
            } }.getOrElse { toolError("Fetch failed: ${it.message ?: it}") }
        }
    }

    /**
     * The prefix check is case-sensitive.
     */
    private fun normalizeUrl(url: String): String = if (url.startsWith("http://") || url.startsWith("https://")) url else "https://$url"
    /**
     * Any parse exception yields false, and only http or https pass.
     */
    private fun isValidUrl(url: String): Boolean = runCatching {
        val parsed = URL(url)
        parsed.protocol == "http" || parsed.protocol == "https"
    }.getOrDefault(false)
}
