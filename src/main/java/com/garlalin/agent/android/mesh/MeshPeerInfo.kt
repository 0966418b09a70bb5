package com.garlalin.agent.android.mesh

/** Peer known by the local mesh node. */
data class MeshPeerInfo(
    val deviceId: String,
    val deviceName: String,
    val deviceType: MeshDeviceType,
    val isOnline: Boolean,
    val lastSeenAt: String? = null,
    val protocolVersion: Int? = null,
    val appVersion: String? = null,
)
