/*
 * One page snapshot: its URL, title, a DOM text string and optional screenshot bytes.
 */
package com.garlalin.agent.android.web

data class BrowserAutomationState(
    val url: String,
    val title: String,
    val dom: String,
    val screenshot: ByteArray? = null,
)
