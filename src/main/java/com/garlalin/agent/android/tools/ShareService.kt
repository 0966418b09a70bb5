/*
 * Shares text, URLs, images or files; each call reports success as a Boolean.
 */
package com.garlalin.agent.android.tools

/** Interface for content sharing. */
interface ShareService {
    fun shareText(text: String): Boolean
    fun shareUrl(url: String, text: String? = null): Boolean
    fun shareImage(path: String): Boolean
    fun shareFile(path: String): Boolean
}
