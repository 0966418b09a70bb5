/*
 * Serializable record naming a mesh event, its device id and timestamp string.
 */
package com.garlalin.agent.android.mesh

import kotlinx.serialization.Serializable

@Serializable
data class MeshEvent(
    val event: String,
    val deviceId: String,
    val ts: String,
)
