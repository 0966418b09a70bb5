/*
 * Describes a tool's parameters by name; `required` is empty when the input omits it.
 */
package com.garlalin.agent.android.mesh

import kotlinx.serialization.Serializable

@Serializable
data class MeshToolParameters(
    val properties: Map<String, MeshToolProperty>,
    val required: List<String> = emptyList()
)
