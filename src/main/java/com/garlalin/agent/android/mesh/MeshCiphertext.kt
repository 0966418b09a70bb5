/*
 * Groups nonce, ciphertext and tag strings into one immutable value.
 */
package com.garlalin.agent.android.mesh

data class MeshCiphertext(
    val nonce: String,
    val ciphertext: String,
    val tag: String,
)
