/*
 * Serializable mesh message: a typed, sequenced payload with nonce and tag, whose routing,
 * timestamp and buffered fields may be null.
 */
package com.garlalin.agent.android.mesh

import kotlinx.serialization.Serializable

@Serializable
data class MeshEnvelope(
    val to: String? = null,
    val from: String? = null,
    val type: MeshMessageType,
    val seq: Long,
    val nonce: String,
    val payload: String,
    val tag: String,
    val ts: String? = null,
    val buffered: Boolean? = null,
)
