/*
 * An immutable view of mesh state whose derived properties are recomputed from config and peers on
 * every read, not cached.
 */
package com.garlalin.agent.android.mesh

data class MeshRuntimeSnapshot(
    val config: MeshConfig? = null,
    val connectionState: MeshConnectionState = MeshConnectionState.DISCONNECTED,
    val peers: Map<String, MeshPeerInfo> = emptyMap(),
    val peerToolInfos: Map<String, List<MeshToolInfo>> = emptyMap(),
    val error: String? = null,
) {
    /**
     * Paired only means a config exists, whatever the connection state.
     */
    val isPaired: Boolean
        get() = config != null

    val onlinePeers: List<MeshPeerInfo>
        get() = peers.values.filter { it.isOnline }

    /**
     * This is false when peers is empty or every peer is offline.
     */
    val hasOnlinePeer: Boolean
        get() = onlinePeers.isNotEmpty()
}
