/*
 * Groups a provider name, a state string and a URL for browser sign-in.
 */
package com.garlalin.agent.android.account

data class PendingBrowserAuth(
    val provider: String,
    val state: String,
    val url: String,
)
