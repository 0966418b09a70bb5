/*
 * Stands in for WebAutomationService where no browser is available: every page action throws
 * IllegalStateException through error() with the same message, while close() does nothing and
 * isOpen() always reports false. Callers can therefore check isOpen() first, or catch the
 * exception, rather than crash.
 */
package com.garlalin.agent.android.web

class NoOpWebAutomationService : WebAutomationService {
    override suspend fun open(url: String): BrowserAutomationState = error("Web automation is unavailable in this runtime.")
    override suspend fun click(index: Int): BrowserAutomationState = error("Web automation is unavailable in this runtime.")
    override suspend fun type(index: Int, text: String): BrowserAutomationState = error("Web automation is unavailable in this runtime.")
    override suspend fun select(index: Int, option: String): BrowserAutomationState = error("Web automation is unavailable in this runtime.")
    override suspend fun scroll(direction: String): BrowserAutomationState = error("Web automation is unavailable in this runtime.")
    override suspend fun state(withScreenshot: Boolean): BrowserAutomationState = error("Web automation is unavailable in this runtime.")
    override suspend fun runJavaScript(code: String): String = error("Web automation is unavailable in this runtime.")
    override suspend fun close() = Unit
    override fun isOpen(): Boolean = false
}
