/*
 * Describes one tool parameter; `enumValues` stays null when the input omits it.
 */
package com.garlalin.agent.android.mesh

import kotlinx.serialization.Serializable

@Serializable
data class MeshToolProperty(
    val type: String,
    val description: String,
    val enumValues: List<String>? = null
)
