/*
 * Immutable snapshot of the mesh screen; its defaults describe an idle, unpaired, disconnected
 * state with no peers.
 */
package com.garlalin.agent.android.ui

data class MeshSurfaceState(
    val isBusy: Boolean = false,
    val isPaired: Boolean = false,
    val connectionState: String = "Disconnected",
    val remoteToolCount: Int = 0,
    val peers: List<MeshPeerUiItem> = emptyList(),
    val pendingPairing: MeshPairingUiState? = null,
    val statusMessage: String? = null,
    val errorMessage: String? = null,
)
