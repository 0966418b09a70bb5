/*
 * Round-trips mesh pairing state through JsonFileMeshStore, and runs a peer's calculator through
 * the executor via a RemoteMeshProxyTool. Every reload check uses a new store on the same file, so
 * the results come from what was written to disk, not from one instance's memory. The second test
 * replaces the network with a gateway object that hands each RPC straight to a local executor.
 */
package com.garlalin.agent.android.mesh

import com.garlalin.agent.android.tools.AndroidAgentTool
import com.garlalin.agent.android.tools.AndroidToolExecutor
import com.garlalin.agent.android.tools.CalculatorTool
import com.garlalin.agent.android.tools.ToolCatalog
import com.garlalin.agent.android.tools.call
import com.garlalin.agent.android.tools.ok
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MeshStoreTest {
    @Test
    fun pairingAndPeersSurviveAReload() {
        val file = File(createTempDirectory().toFile(), "mesh/mesh.json")
        val peer = MeshPeerConfig("mac-1", "Work Mac", MeshDeviceType.MAC, 1L)
        // Re-adding mac-1 with a new name replaces that peer in place, so the config ends with two
        // peers, Mac then Server.
        val config = MeshConfig("mesh-1", "phone-1", "Phone", MeshDeviceType.IPHONE)
            .addOrUpdatePeer(peer).addOrUpdatePeer(peer.copy(deviceName = "Mac"))
            .addOrUpdatePeer(MeshPeerConfig("cli-1", "Server", MeshDeviceType.CLI, 2L))
        JsonFileMeshStore(file).apply {
            saveConfig(config)
            saveSymmetricKey(byteArrayOf(1, 2, 3))
            // Pending initiator private keys are stored per id, here p1.
            savePendingInitiatorPrivateKey("p1", byteArrayOf(9))
        }

        val reloaded = JsonFileMeshStore(file)
        assertEquals(config, reloaded.loadConfig())
        assertEquals(listOf("Mac", "Server"), reloaded.loadConfig()!!.peers.map { it.deviceName })
        assertArrayEquals(byteArrayOf(1, 2, 3), reloaded.loadSymmetricKey())
        assertArrayEquals(byteArrayOf(9), reloaded.loadPendingInitiatorPrivateKey("p1"))
        // Removal is written through: a fresh store on the same file no longer finds p1.
        reloaded.removePendingInitiatorPrivateKey("p1")
        assertNull(JsonFileMeshStore(file).loadPendingInitiatorPrivateKey("p1"))
        // clear drops the config as well.
        reloaded.clear()
        assertNull(JsonFileMeshStore(file).loadConfig())
    }

    @Test
    fun remoteProxyToolRunsThePeersToolThroughTheExecutor() {
        val peerExecutor = AndroidToolExecutor.withBuiltIns(ToolCatalog.default(), listOf(CalculatorTool()))
        val sent = mutableListOf<String?>()
        // Delegating to NoOpMeshGateway covers every member that is not overridden here.
        val gateway = object : MeshGateway by NoOpMeshGateway() {
            override suspend fun sendRpc(toolName: String, arguments: JsonObject, targetDeviceId: String?): MeshRpcResponse {
                sent += targetDeviceId
                // The peer runs the call on its own executor, and the result is wrapped as an RPC
                // response with id r1. The target device id is recorded to show which peer was
                // addressed.
                return peerExecutor.handle(toolName, arguments).toMeshRpcResponse("r1")
            }

            override fun remoteProxyTools(): List<AndroidAgentTool> =
                listOf(RemoteMeshProxyTool("mac-1", CalculatorTool().definition.toMeshToolInfo(), this))
        }
        val executor = AndroidToolExecutor.withBuiltIns(ToolCatalog.default(), emptyList()) { gateway.remoteProxyTools() }

        assertTrue("remote_calculator" in executor.definitions.map { it.name })
        val result = executor.call("remote_calculator", """{"action":"calculate","expression":"2 * (3 + 4)"}""").ok()
        // 2 * (3 + 4) is 14. The result text doubles as the failure message.
        assertTrue(result, result.contains("14"))
        // Exactly one RPC was sent, addressed to the proxy's peer mac-1.
        assertEquals(listOf("mac-1"), sent)
    }
}
