package com.garlalin.agent.android.tools

import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/**
 * Backslashes must be escaped first, otherwise the backslashes added for quotes and newlines would
 * be doubled. Tabs and other control characters pass through unchanged.
 */
internal fun escapeJson(value: String): String =
    value.replace("\\", "\\\\")
        .replace("\"", "\\\"")
        .replace("\n", "\\n")
        .replace("\r", "\\r")

/**
 * URLEncoder does form encoding, turning spaces into "+"; swapping in "%20" keeps spaces correct
 * inside a URL query or path.
 */
internal fun String.encodeQuery(): String =
    URLEncoder.encode(this, StandardCharsets.UTF_8.toString()).replace("+", "%20")

/**
 * Replaces each character Windows forbids in file names with "_", e.g. "a/b:c" becomes "a_b_c".
 */
internal fun safeFileName(value: String): String =
    value.replace(Regex("[\\\\/:*?\"<>|]"), "_")

internal fun formatFileSize(bytes: Int): String =
    when {
        bytes < 1024 -> "$bytes B"
        // Integer division truncates, so 1536 bytes shows as "1 KB"; only the MB branch keeps a
        // decimal.
        bytes < 1024 * 1024 -> "${bytes / 1024} KB"
        else -> "%.1f MB".format(bytes.toDouble() / 1024.0 / 1024.0)
    }
