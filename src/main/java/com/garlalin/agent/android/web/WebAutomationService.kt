package com.garlalin.agent.android.web

/**
 * Element indexes refer to the position in the interactive-element list produced by the page
 * scripts, not to DOM order generally.
 */
interface WebAutomationService {
    suspend fun open(url: String): BrowserAutomationState
    suspend fun click(index: Int): BrowserAutomationState
    suspend fun type(index: Int, text: String): BrowserAutomationState
    suspend fun select(index: Int, option: String): BrowserAutomationState
    suspend fun scroll(direction: String): BrowserAutomationState
    /**
     * Screenshot defaults to on; pass false for a cheaper DOM-only read.
     */
    suspend fun state(withScreenshot: Boolean = true): BrowserAutomationState
    suspend fun runJavaScript(code: String): String
    suspend fun close()
    fun isOpen(): Boolean
}
