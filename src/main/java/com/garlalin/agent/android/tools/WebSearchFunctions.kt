/*
 * Pulls search results out of DuckDuckGo HTML result pages with regexes and provides URL query
 * encoding. Result links and snippets are matched separately and then paired by position.
 */
@file:JvmName("WebSearchToolKt")

package com.garlalin.agent.android.tools

import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

fun parseDuckDuckGoResults(html: String, maxResults: Int): List<WebSearchResultEntry> {
    val linkRegex = Regex(
        """<a[^>]*class="result__a"[^>]*href="([^"]+)"[^>]*>(.*?)</a>""",
        setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL),
    )
    val snippetRegex = Regex(
        """<a[^>]*class="result__snippet"[^>]*>(.*?)</a>""",
        setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL),
    )
    // Only the first maxResults links are kept, while every snippet is collected.
    val links = linkRegex.findAll(html).take(maxResults).toList()
    val snippets = snippetRegex.findAll(html).map { it.groupValues[1].stripHtml() }.toList()

    // The link at index 1 takes the snippet at index 1, and a missing snippet becomes an empty
    // string.
    return links.mapIndexedNotNull { index, match ->
        val url = match.groupValues.getOrElse(1) { "" }.decodeHtmlEntities().trim()
        val title = match.groupValues.getOrElse(2) { "" }.stripHtml()
        // Entries with a blank title or URL are skipped, so fewer than maxResults may be returned.
        if (title.isBlank() || url.isBlank()) return@mapIndexedNotNull null
        WebSearchResultEntry(
            title = title.decodeHtmlEntities(),
            url = url,
            snippet = snippets.getOrNull(index).orEmpty(),
        )
    }
}

/**
 * Tags turn into spaces and whitespace runs collapse, so "<b>Kotlin</b>  docs" becomes "Kotlin
 * docs".
 */
private fun String.stripHtml(): String = replace(Regex("""<[^>]+>"""), " ")
    .replace(Regex("""\s+"""), " ")
    .trim()

/**
 * Only these five entities are decoded, and any others stay as written.
 */
private fun String.decodeHtmlEntities(): String = replace("&amp;", "&")
    .replace("&#x27;", "'")
    .replace("&quot;", "\"")
    .replace("&lt;", "<")
    .replace("&gt;", ">")

@Throws(UnsupportedEncodingException::class)
internal fun encodeStoreQuery(value: String): String {
    // URLEncoder turns a space into "+", so the swap gives "a b" → "a%20b", while a literal plus
    // was already encoded as "%2B".
    return URLEncoder.encode(value, StandardCharsets.UTF_8.toString()).replace("+", "%20")
}

internal fun String.urlEncode(): String = encodeStoreQuery(this)
