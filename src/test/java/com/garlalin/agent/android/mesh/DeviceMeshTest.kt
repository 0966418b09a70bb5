/*
 * Runs installs against one ServerStandIn as their relay and checks pairing, remote tool calls,
 * memory sync, unpairing, and a signed-out device's handling of peer messages. Each Device wires a
 * DeviceMeshManager, an AndroidToolExecutor and a MeshSyncEngine over its own temporary folder.
 * The executor and the manager reach each other only through lambdas. Asynchronous results are
 * awaited with eventually, which polls every 50 ms and gives up after 10 seconds. Every device's
 * scope is recorded so that the @After method can cancel it before closing the server.
 */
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
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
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
    private val server = ServerStandIn.start(0)
    /**
     * Both devices use this one token, so they are signed in to the same account.
     */
    private val token = runBlocking { OkHttpAuthSessionApi({ server.baseUrl() }).register("ada@example.org", "pw").token }
    private val scopes = mutableListOf<CoroutineScope>()

    @After
    fun stop() {
        scopes.forEach { it.cancel() }
        server.close()
    }

    /** One install: its own files, tools and mesh manager, built as AppEnvironment builds them; [crashes] keeps what its work threw. */
    private inner class Device(
        val name: String,
        val dir: File = tmp.newFolder(name),
        var signedIn: Boolean = true,
        dispatcher: CoroutineContext = Dispatchers.IO,
    ) {
        val crashes = mutableListOf<Throwable>()
        /**
         * SupervisorJob keeps one failing job from cancelling the others. The handler collects
         * whatever a job throws into crashes instead of losing it.
         */
        val scope = CoroutineScope(SupervisorJob() + dispatcher + CoroutineExceptionHandler { _, e -> crashes += e }).also { scopes += it }
        val workspace = File(dir, "workspace")
        val memory = JsonFileMemoryStore(File(dir, "data/memory.json"))
        /**
         * The lambda reads mesh only when it is called, so it works even though mesh is declared
         * after executor. It must not run during construction, when mesh is still unset.
         */
        val executor: AndroidToolExecutor = AndroidToolExecutor.withBuiltIns(ToolCatalog.default(), listOf(FileManagerTool(workspace))) {
            mesh.remoteProxyTools()
        }
        /**
         * authTokenProvider yields null while signedIn is false. RPCs from peers run through this
         * device's executor.
         */
        val mesh: DeviceMeshManager = DeviceMeshManager(
            store = JsonFileMeshStore(File(dir, "data/mesh.json")),
            baseUrlProvider = { server.baseUrl() },
            authTokenProvider = { token.takeIf { signedIn } },
            localToolDefinitionsProvider = { executor.definitions },
            rpcExecutor = { name, args -> executor.handle(name, args) },
            deviceNameProvider = { name },
            deviceTypeProvider = { MeshDeviceType.IPHONE },
            scope = scope,
        )
        /**
         * The conversation provider throws if called, so any attempt to sync conversations here
         * fails the test.
         */
        val sync = MeshSyncEngine(
            mesh, { error("conversations are not synced here") }, { memory },
            { JsonFileScriptedToolStore(File(dir, "data/scripted-tools")) }, { JsonFileExtensionsStore(File(dir, "data/extensions.json")) },
        )
    }

    /**
     * On timeout, withTimeout throws, which fails the test.
     */
    private suspend fun eventually(check: () -> Boolean) = withTimeout(10_000) { while (!check()) delay(50) }

    @Test
    fun twoInstallsPairRunEachOthersToolsSyncMemoryAndUnpair() = runBlocking {
        val phone = Device("Phone")
        val mac = Device("Mac")
        val pairing = phone.mesh.initiatePairing()
        // The status stays false until the Mac completes the pairing with the QR string.
        assertFalse(phone.mesh.pollPairingStatus(pairing.pairingId))
        mac.mesh.completePairing(pairing.qrString)
        assertTrue(phone.mesh.pollPairingStatus(pairing.pairingId))
        eventually { phone.mesh.snapshot().hasOnlinePeer && mac.mesh.snapshot().hasOnlinePeer }
        assertEquals(phone.mesh.snapshot().config!!.meshId, mac.mesh.snapshot().config!!.meshId)
        assertEquals(listOf("Mac"), phone.mesh.snapshot().onlinePeers.map { it.deviceName })

        // The Mac app restarts: on connecting it greets its known peer and sends its tool list.
        mac.scope.cancel()
        // Because it is built over the same folder, the new install reads the pairing saved by the
        // first one.
        val mac2 = Device("Mac", mac.dir)
        File(mac2.workspace, "notes.txt").apply { parentFile!!.mkdirs() }.writeText("parked on level 3")
        mac2.mesh.startIfPaired()
        // Once the Mac's tool list arrives, the phone's executor offers the Mac's file tool as
        // remote_file_manager.
        eventually { "remote_file_manager" in phone.executor.definitions.map { it.name } }
        val read = phone.executor.call("remote_file_manager", """{"action":"read","path":"notes.txt"}""").ok()
        assertTrue(read, read.contains("parked on level 3"))

        // A memory stored on the phone reaches the Mac's memory (the delta handler wired as AppEnvironment wires it).
        mac2.mesh.syncDeltaHandler = { mac2.sync.handleRemoteDeltas(Json.decodeFromString(it)) }
        // Storing through MemoryManager with the phone's sync engine sends the memory to the Mac
        // as a delta.
        MemoryManager(phone.memory) { phone.sync }.store("The car is a blue Volvo")
        eventually { mac2.memory.list().any { it.content == "The car is a blue Volvo" } }

        phone.mesh.unpair()
        assertFalse(phone.mesh.snapshot().isPaired)
        // Unpairing on the phone also removes the phone from the Mac's online peers.
        eventually { !mac2.mesh.snapshot().hasOnlinePeer }
    }

    @Test
    fun aSignedOutDeviceFailsToConnectAtOnceAndDropsPeerRequestsItCannotAnswer() = runBlocking {
        val key = ByteArray(32) { it.toByte() }
        val dir = tmp.newFolder("Tablet")
        JsonFileMeshStore(File(dir, "data/mesh.json")).apply {
            // The tablet is saved as already paired with peer "phone", along with the 32-byte key
            // that both sides seal messages with.
            saveConfig(MeshConfig("mesh-1", "tablet", "Tablet", MeshDeviceType.IPAD, listOf(MeshPeerConfig("phone", "Phone", MeshDeviceType.IPHONE, 0))))
            saveSymmetricKey(key)
        }
        // Unconfined: the manager's work runs inside each call below, so it is over when the call returns.
        val tablet = Device("Tablet", dir, signedIn = false, dispatcher = Dispatchers.Unconfined)
        // With no token, starting fails at once with this message instead of trying to connect.
        assertEquals("Not authenticated.", runCatching { tablet.mesh.startIfPaired() }.exceptionOrNull()?.message)

        // The phone asks for a tool run and for the tool list; with no connection the answers cannot go out.
        val rpc = """{"requestId":"r1","toolName":"file_manager","arguments":{"action":"list"}}"""
        listOf(MeshMessageType.RPC to rpc, MeshMessageType.TOOL_LIST_REQUEST to "{}").forEach { (type, body) ->
            val sealed = MeshCrypto.encrypt(body.encodeToByteArray(), key)
            val envelope = MeshEnvelope(from = "phone", type = type, seq = 1, nonce = sealed.nonce, payload = sealed.ciphertext, tag = sealed.tag)
            tablet.mesh.handleSocketMessage(Json.encodeToString(MeshEnvelope.serializer(), envelope))
        }
        // Neither request may throw into the device's scope; the replies that cannot be sent are
        // dropped.
        assertEquals(emptyList<Throwable>(), tablet.crashes)
    }
}
