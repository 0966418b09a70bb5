/*
 * Groups a pairing's id, secret, code and QR string as strings.
 */
package com.garlalin.agent.android.mesh

data class MeshPairingInitResult(
    val pairingId: String,
    val pairingSecret: String,
    val pairingCode: String,
    val qrString: String,
)
