/*
 * Immutable mesh dashboard figures whose defaults describe an unpaired state with no peers, names
 * or remote tools.
 */
package com.garlalin.agent.android.ui

data class MeshDashboardSummary(
    val isPaired: Boolean = false,
    val peerCount: Int = 0,
    val onlinePeerCount: Int = 0,
    val remoteToolCount: Int = 0,
    val peerNames: List<String> = emptyList(),
)
