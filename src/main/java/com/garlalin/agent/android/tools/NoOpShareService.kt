/*
 * Implements ShareService so that text, URL, file and image requests all return false.
 */
package com.garlalin.agent.android.tools

class NoOpShareService : ShareService {
    override fun shareText(text: String): Boolean = false

    override fun shareUrl(url: String, text: String?): Boolean = false

    override fun shareFile(path: String): Boolean = false

    override fun shareImage(path: String): Boolean = false
}
