/*
 * Serializable acknowledgement record whose delivered, buffered and error fields default to null
 * when absent.
 */
package com.garlalin.agent.android.mesh

import kotlinx.serialization.Serializable

@Serializable
data class MeshAck(
    val ack: Long,
    val delivered: Boolean? = null,
    val buffered: Boolean? = null,
    val error: String? = null,
)
