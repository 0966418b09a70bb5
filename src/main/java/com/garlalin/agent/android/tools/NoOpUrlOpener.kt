/*
 * Implements UrlOpener so that opening any URL returns false.
 */
package com.garlalin.agent.android.tools

class NoOpUrlOpener : UrlOpener {
    override fun open(url: String): Boolean = false
}
