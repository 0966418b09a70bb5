/*
 * Serializable tool record; name, description and parameters have no defaults, so decoding needs
 * all three.
 */
package com.garlalin.agent.android.mesh

import kotlinx.serialization.Serializable

@Serializable
data class MeshToolInfo(
    val name: String,
    val description: String,
    val parameters: MeshToolParameters,
)
