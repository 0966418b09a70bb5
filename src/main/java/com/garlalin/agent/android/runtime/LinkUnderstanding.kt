/*
 * Finds web links in free text, fetches up to three of them concurrently, and wraps readable page
 * summaries in a <link_context> block. processLinks drives the flow: detectURLs extracts
 * candidates, and fetchSummary downloads each one, checking every hop with isPublicHttpURL and
 * following redirects by hand. stripHTML and extractTitle then turn the body into a "[title] text"
 * summary. Any link that fails or is filtered out drops out, so the result is null when nothing
 * usable remains.
 */
package com.garlalin.agent.android.runtime

import android.util.Patterns
import java.net.HttpURLConnection
import java.net.Inet6Address
import java.net.InetAddress
import java.net.URL
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/** Detects URLs in text, fetches them and builds a summarized link context block. */
object LinkUnderstanding {
    fun detectURLs(text: String): List<URL> {
        val pattern = Patterns.WEB_URL
        val matcher = pattern.matcher(text)
        val urls = mutableListOf<URL>()
        while (matcher.find()) {
            val raw = matcher.group() ?: continue
            // Bare matches such as "example.com/a" get an https prefix, and anything already
            // starting with "http" is kept; only http or https URLs pass the scheme check below.
            val normalized = if (raw.startsWith("http")) raw else "https://$raw"
            val url = runCatching { URL(normalized) }.getOrNull() ?: continue
            val scheme = url.protocol.lowercase()
            if (scheme == "http" || scheme == "https") {
                urls.add(url)
            }
        }
        return urls
    }

    fun fetchSummary(url: URL, maxChars: Int = 2000): String? {
        return try {
            var current = url
            var redirects = 0
            var conn: HttpURLConnection
            while (true) {
                if (!isPublicHttpURL(current)) return null
                conn = current.openConnection() as HttpURLConnection
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0")
                conn.connectTimeout = 10_000
                conn.readTimeout = 10_000
                conn.instanceFollowRedirects = false
                val code = conn.responseCode
                if (code in 300..399) {
                    val location = conn.getHeaderField("Location")
                    conn.disconnect()
                    // A 3xx response without Location, or one arriving after 20 redirects have
                    // already been followed, ends the fetch with null.
                    if (location == null || redirects >= MAX_REDIRECTS) return null
                    current = URL(current, location)
                    redirects++
                    continue
                }
                if (code !in 200..299) return null
                break
            }
            // The whole body is read before being cut to maxChars, and the title falls back to the
            // starting URL's host rather than the final redirect target.
            val html = conn.inputStream.bufferedReader().readText()
            val text = stripHTML(html).trim()
            if (text.isEmpty()) return null
            val title = extractTitle(html) ?: url.host ?: url.toString()
            "[$title] ${text.take(maxChars)}"
        } catch (_: Exception) {
            null
        }
    }

    suspend fun processLinks(text: String): String? = coroutineScope {
        val detected = detectURLs(text).take(3)
        if (detected.isEmpty()) return@coroutineScope null

        // awaitAll keeps input order, so summaries follow the order of the links in the text even
        // though the fetches run in parallel.
        val summaries = detected.map { url -> async { url to fetchSummary(url) } }.awaitAll()
            .mapNotNull { (url, summary) ->
                summary?.let { "Link: $url\n$it" }
            }

        if (summaries.isEmpty()) null
        else "<link_context>\n${summaries.joinToString("\n\n")}\n</link_context>"
    }

    private const val MAX_REDIRECTS = 20

    /**
     * Rejects non-http schemes, empty or unresolvable hosts, and any host with at least one
     * internal address, so a name resolving to both public and internal addresses is refused.
     */
    private fun isPublicHttpURL(url: URL): Boolean {
        val scheme = url.protocol.lowercase()
        if (scheme != "http" && scheme != "https") return false
        val host = url.host?.takeIf { it.isNotEmpty() } ?: return false
        val addresses = runCatching { InetAddress.getAllByName(host) }.getOrNull() ?: return false
        return addresses.isNotEmpty() && addresses.none { isInternalAddress(it) }
    }

    private fun isInternalAddress(addr: InetAddress): Boolean {
        if (addr.isLoopbackAddress || addr.isAnyLocalAddress || addr.isLinkLocalAddress ||
            addr.isSiteLocalAddress || addr.isMulticastAddress
        ) return true
        val bytes = addr.address
        if (addr is Inet6Address) return (bytes[0].toInt() and 0xfe) == 0xfc
        val first = bytes[0].toInt() and 0xff
        val second = bytes[1].toInt() and 0xff
        return first == 0 || (first == 100 && second in 64..127)
    }

    /**
     * Drops script, style, nav, header and footer blocks with their contents, turns the remaining
     * tags into spaces, decodes a few entities and collapses whitespace, so "<p>a&amp;b</p>"
     * becomes "a&b".
     */
    private fun stripHTML(html: String): String {
        var s = html
        for (pattern in listOf(
            "<script[^>]*>[\\s\\S]*?</script>",
            "<style[^>]*>[\\s\\S]*?</style>",
            "<nav[^>]*>[\\s\\S]*?</nav>",
            "<header[^>]*>[\\s\\S]*?</header>",
            "<footer[^>]*>[\\s\\S]*?</footer>"
        )) {
            s = Regex(pattern, RegexOption.IGNORE_CASE).replace(s, "")
        }
        s = s.replace(Regex("<[^>]+>"), " ")
        s = s.replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">")
            .replace("&quot;", "\"").replace("&#39;", "'").replace("&nbsp;", " ")
        s = s.replace(Regex("\\s+"), " ")
        return s.trim()
    }

    private fun extractTitle(html: String): String? {
        // DOT_MATCHES_ALL lets a title spanning several lines match, and a blank title counts as
        // missing.
        val match = Regex("<title[^>]*>(.*?)</title>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)).find(html) ?: return null
        return match.groupValues.getOrNull(1)?.trim()?.takeIf { it.isNotEmpty() }
    }
}
