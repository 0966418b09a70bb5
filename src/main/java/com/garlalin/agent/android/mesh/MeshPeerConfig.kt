/*
 * Serializable record of a paired peer: id, name, type, pairing time.
 */
package com.garlalin.agent.android.mesh

import kotlinx.serialization.Serializable

@Serializable
data class MeshPeerConfig(
    val deviceId: String,
    val deviceName: String,
    val deviceType: MeshDeviceType,
    val pairedAtEpochMillis: Long
)
