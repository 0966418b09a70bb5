/*
 * Chooses, from the latest mesh snapshot, which device should execute work and which should
 * receive notifications. It uses two fixed priority tables that rank device types in roughly
 * opposite order. recalculate must be called to refresh the three published properties; until then
 * the local device counts as leader and there is no remote target.
 */
package com.garlalin.agent.android.runtime

import com.garlalin.agent.android.mesh.MeshDeviceType
import com.garlalin.agent.android.mesh.MeshRuntimeSnapshot

/** Picks the mesh execution leader and notification target device by device-type priority. */
class MeshCoordinator(
    private val meshSnapshotProvider: () -> MeshRuntimeSnapshot?,
    private val localDeviceType: () -> MeshDeviceType,
) {
    var isExecutionLeader: Boolean = true
        private set
    /**
     * Null means the local device ranks highest for notifications, or that no snapshot is
     * available.
     */
    var notificationTargetDeviceId: String? = null
        private set
    var executionLeaderDeviceId: String? = null
        private set

    fun recalculate() {
        val snapshot = meshSnapshotProvider()
        if (snapshot == null) {
            isExecutionLeader = true
            executionLeaderDeviceId = null
            notificationTargetDeviceId = null
            return
        }

        val localType = localDeviceType()
        val localExecPriority = executionPriority(localType)
        val localNotifPriority = notificationPriority(localType)

        var bestExecPriority = localExecPriority
        var bestExecDeviceId: String? = null
        var bestNotifPriority = localNotifPriority
        var bestNotifDeviceId: String? = null

        // Only a strictly higher priority replaces the current best, so the local device wins ties
        // and the first listed peer wins among equal peers. For example, a local IPHONE (execution
        // 10, notification 60) with a MAC peer (40, 40) makes the MAC leader and keeps
        // notifications local.
        for (peer in snapshot.onlinePeers) {
            val peerExec = executionPriority(peer.deviceType)
            if (peerExec > bestExecPriority) {
                bestExecPriority = peerExec
                bestExecDeviceId = peer.deviceId
            }
            val peerNotif = notificationPriority(peer.deviceType)
            if (peerNotif > bestNotifPriority) {
                bestNotifPriority = peerNotif
                bestNotifDeviceId = peer.deviceId
            }
        }

        isExecutionLeader = bestExecDeviceId == null
        executionLeaderDeviceId = bestExecDeviceId
        notificationTargetDeviceId = bestNotifDeviceId
    }

    companion object {
        fun executionPriority(type: MeshDeviceType): Int = when (type) {
            MeshDeviceType.CLI -> 60
            MeshDeviceType.LINUX -> 50
            MeshDeviceType.MAC -> 40
            MeshDeviceType.WINDOWS -> 30
            MeshDeviceType.IPAD -> 20
            MeshDeviceType.IPHONE -> 10
            else -> 5
        }

        fun notificationPriority(type: MeshDeviceType): Int = when (type) {
            MeshDeviceType.CLI -> 10
            MeshDeviceType.LINUX -> 20
            MeshDeviceType.MAC -> 40
            MeshDeviceType.WINDOWS -> 30
            MeshDeviceType.IPAD -> 50
            MeshDeviceType.IPHONE -> 60
            else -> 5
        }
    }
}
