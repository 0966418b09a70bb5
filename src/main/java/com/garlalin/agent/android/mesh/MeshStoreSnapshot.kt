/*
 * Serializable record of mesh config and keys; every field has a default, so entries missing from
 * the input decode as null or empty.
 */
package com.garlalin.agent.android.mesh

import kotlinx.serialization.Serializable

@Serializable
internal data class MeshStoreSnapshot(
    val config: MeshConfig? = null,
    val symmetricKeyBase64: String? = null,
    val pendingInitiatorPrivateKeys: Map<String, String> = emptyMap(),
)
