/*
 * Contract for opening a URL, returning a Boolean result.
 */
package com.garlalin.agent.android.tools

/** Opens URLs. */
interface UrlOpener {
    fun open(url: String): Boolean
}
