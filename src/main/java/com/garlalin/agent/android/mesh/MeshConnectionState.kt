package com.garlalin.agent.android.mesh

/** State of the mesh relay connection. */
enum class MeshConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
}
