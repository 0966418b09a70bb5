package com.garlalin.agent.android.mesh

import com.garlalin.agent.android.runtime.MemoryManager
import com.garlalin.agent.android.runtime.MeshSyncEngine
import com.garlalin.agent.android.state.JsonFileExtensionsStore
import com.garlalin.agent.android.state.JsonFileMemoryStore
import com.garlalin.agent.android.state.JsonFileScriptedToolStore
import com.garlalin.agent.android.tools.AndroidToolExecutor
import com.garlalin.agent.android.tools.FileManagerTool
import com.garlalin.agent.android.tools.ToolCatalog
import com.garlalin.agent.android.tools.call
import com.garlalin.agent.android.tools.ok
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.garlalin.agent.android.account.OkHttpAuthSessionApi
import standin.ServerStandIn

@RunWith(RobolectricTestRunner::class)
class DeviceMeshTest {
    @get:Rule
    val tmp = TemporaryFolder()
    /**
     * JUnit makes a new instance for each test, so each test gets its own server, which stop()
     * closes.
     */
    private val server = ServerStandIn.start(0)
    /**
     * Both devices sign in with this one token.
     */
    private val token = runBlocking { OkHttpAuthSessionApi({ server.baseUrl() }).register("ada@example.org", "pw").token }
    private val scopes = mutableListOf<CoroutineScope>()

    @After
    fun stop() {
        scopes.forEach { it.cancel() }
        server.close()
    }

    /** One install: its own files, tools and mesh manager, built as AppEnvironment builds them. */
    private inner class Device(val name: String, val dir: File = tmp.newFolder(name)) {
        /**
         * Every scope is collected so stop() cancels the mesh's background work even when an
         * assertion fails.
         */
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO).also { scopes += it }
        val workspace = File(dir, "workspace")
        val memory = JsonFileMemoryStore(File(dir, "data/memory.json"))
        /**
         * The lambda reads mesh only when tools are listed; mesh is declared below and is not yet
         * set when the executor is built.
         */
        val executor: AndroidToolExecutor = AndroidToolExecutor.withBuiltIns(ToolCatalog.default(), listOf(FileManagerTool(workspace))) {
            mesh.remoteProxyTools()
        }
        val mesh: DeviceMeshManager = DeviceMeshManager(
            store = JsonFileMeshStore(File(dir, "data/mesh.json")),
            baseUrlProvider = { server.baseUrl() },
            authTokenProvider = { token },
            localToolDefinitionsProvider = { executor.definitions },
            rpcExecutor = { name, args -> executor.handle(name, args) },
            deviceNameProvider = { name },
            deviceTypeProvider = { MeshDeviceType.IPHONE },
            scope = scope,
        )
        val sync = MeshSyncEngine(
            mesh, { error("conversations are not synced here") }, { memory },
            { JsonFileScriptedToolStore(File(dir, "data/scripted-tools")) }, { JsonFileExtensionsStore(File(dir, "data/extensions.json")) },
        )
    }

    /**
     * Polls every 50 ms; withTimeout fails the test after 10 s.
     */
    private suspend fun eventually(check: () -> Boolean) = withTimeout(10_000) { while (!check()) delay(50) }

    @Test
    fun twoInstallsPairRunEachOthersToolsSyncMemoryAndUnpair() = runBlocking {
        val phone = Device("Phone")
        val mac = Device("Mac")
        val pairing = phone.mesh.initiatePairing()
        // This stays false until the other device completes the pairing.
        assertFalse(phone.mesh.pollPairingStatus(pairing.pairingId))
        mac.mesh.completePairing(pairing.qrString)
        assertTrue(phone.mesh.pollPairingStatus(pairing.pairingId))
        // Peers come online asynchronously after pairing.
        eventually { phone.mesh.snapshot().hasOnlinePeer && mac.mesh.snapshot().hasOnlinePeer }
        assertEquals(phone.mesh.snapshot().config!!.meshId, mac.mesh.snapshot().config!!.meshId)
        assertEquals(listOf("Mac"), phone.mesh.snapshot().onlinePeers.map { it.deviceName })

        // The Mac app restarts: on connecting it greets its known peer and sends its tool list.
        mac.scope.cancel()
        // The same directory makes the new install load the stored pairing and key instead of
        // pairing again.
        val mac2 = Device("Mac", mac.dir)
        File(mac2.workspace, "notes.txt").apply { parentFile!!.mkdirs() }.writeText("parked on level 3")
        mac2.mesh.startIfPaired()
        // The proxy tool is remote_ plus the peer's tool name, and it appears only once the peer's
        // tool list arrives.
        eventually { "remote_file_manager" in phone.executor.definitions.map { it.name } }
        val read = phone.executor.call("remote_file_manager", """{"action":"read","path":"notes.txt"}""").ok()
        assertTrue(read, read.contains("parked on level 3"))

        // A memory stored on the phone reaches the Mac's memory (the delta handler wired as AppEnvironment wires it).
        mac2.mesh.syncDeltaHandler = { mac2.sync.handleRemoteDeltas(Json.decodeFromString(it)) }
        // Storing through MemoryManager with the sync engine sends the new memory to the peer as a
        // delta.
        MemoryManager(phone.memory) { phone.sync }.store("The car is a blue Volvo")
        eventually { mac2.memory.list().any { it.content == "The car is a blue Volvo" } }

        // Unpairing on one side also takes the other device's peer offline.
        phone.mesh.unpair()
        assertFalse(phone.mesh.snapshot().isPaired)
        eventually { !mac2.mesh.snapshot().hasOnlinePeer }
    }
}
