/*
 * Channel summary for the dashboard; the defaults describe the signed-out, unavailable state.
 */
package com.garlalin.agent.android.ui

data class ChannelDashboardSummary(
    val isAvailable: Boolean = false,
    val configuredCount: Int = 0,
    val description: String = "Sign in to unlock server-backed channel integrations.",
)
