/*
 * Immutable pairing identifier, code and QR text, none nullable and none given a default.
 */
package com.garlalin.agent.android.ui

data class MeshPairingUiState(
    val pairingId: String,
    val pairingCode: String,
    val qrString: String,
)
