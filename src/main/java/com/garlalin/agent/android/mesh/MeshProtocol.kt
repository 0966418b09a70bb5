package com.garlalin.agent.android.mesh

/** Current mesh protocol version. */
object MeshProtocol {
    /**
     * Peers may report their own protocolVersion, to be compared with this value.
     */
    const val VERSION: Int = 1
}
