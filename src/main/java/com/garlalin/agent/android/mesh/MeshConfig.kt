package com.garlalin.agent.android.mesh

import kotlinx.serialization.Serializable

/**
 * The stored pairing: the mesh this device joined, the device's own identity in it, and its
 * paired peers.
 */
@Serializable
data class MeshConfig(
    val meshId: String,
    val deviceId: String,
    val deviceName: String,
    val deviceType: MeshDeviceType,
    val peers: List<MeshPeerConfig> = emptyList(),
)
