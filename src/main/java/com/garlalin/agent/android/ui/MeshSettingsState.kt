/*
 * Immutable mesh settings state whose defaults mean unpaired, leader, not busy, with no peers,
 * pairing code, QR text or messages.
 */
package com.garlalin.agent.android.ui

import com.garlalin.agent.android.mesh.MeshPeerInfo

data class MeshSettingsState(
    val isPaired: Boolean = false,
    val peers: List<MeshPeerInfo> = emptyList(),
    val isLeader: Boolean = true,
    val pairingCode: String? = null,
    val qrString: String? = null,
    val statusMessage: String? = null,
    val errorMessage: String? = null,
    val isBusy: Boolean = false,
)
