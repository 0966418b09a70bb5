/*
 * Holds a private and a public key as raw bytes.
 */
package com.garlalin.agent.android.mesh

data class MeshKeyPair(
    val privateKey: ByteArray,
    val publicKey: ByteArray
)
