/*
 * Holds one search hit as its title, link and short snippet.
 */
package com.garlalin.agent.android.tools

data class WebSearchResultEntry(val title: String, val url: String, val snippet: String)
