/*
 * Checks how MeshCoordinator picks the execution leader and the notification target from a
 * snapshot supplier and the local device type. Both are recomputed on each recalculate call. The
 * snapshot sits in a captured var, so the same coordinator can be given a new mesh state between
 * recalculations.
 */
package com.garlalin.agent.android.runtime

import com.garlalin.agent.android.mesh.MeshDeviceType
import com.garlalin.agent.android.mesh.MeshPeerInfo
import com.garlalin.agent.android.mesh.MeshRuntimeSnapshot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MeshCoordinatorTest {
    @Test
    fun onlinePeersOutrankTheLocalDeviceForExecutionAndNotifications() {
        var snapshot: MeshRuntimeSnapshot? = MeshRuntimeSnapshot(peers = mapOf(
            "linux" to MeshPeerInfo("linux", "Server", MeshDeviceType.LINUX, isOnline = true),
            "ipad" to MeshPeerInfo("ipad", "Tablet", MeshDeviceType.IPAD, isOnline = true),
            "cli" to MeshPeerInfo("cli", "Box", MeshDeviceType.CLI, isOnline = false),
        ))
        // The local device is a MAC. The online LINUX peer is expected to take execution and the
        // online IPAD peer notifications, while the CLI peer is offline.
        val coordinator = MeshCoordinator({ snapshot }, { MeshDeviceType.MAC })

        coordinator.recalculate()
        assertFalse(coordinator.isExecutionLeader)
        assertEquals("linux", coordinator.executionLeaderDeviceId)
        assertEquals("ipad", coordinator.notificationTargetDeviceId)

        // Without a mesh the device leads and keeps its notifications.
        snapshot = null
        coordinator.recalculate()
        assertTrue(coordinator.isExecutionLeader)
        assertNull(coordinator.notificationTargetDeviceId)
    }
}
