/*
 * Runs this device's side of an encrypted device mesh: HTTP calls handle pairing and registration,
 * and one WebSocket carries envelopes encrypted with a shared symmetric key. Both pairing paths
 * end in finalizePairing, which stores the key and config, replaces the runtime snapshot,
 * registers the device and connects. Incoming socket text goes to handleSocketMessage, which
 * updates peer presence, tool lists and pending RPC results in mutableSnapshot, the state every
 * public method reads. sendRpc waits on a deferred keyed by request id until the matching response
 * arrives or times out, and dropped connections clear peer state and schedule a backoff reconnect.
 */
package com.garlalin.agent.android.mesh

import com.garlalin.agent.android.core.tool.ToolDefinition
import com.garlalin.agent.android.core.tool.ToolResult
import com.garlalin.agent.android.tools.AndroidAgentTool
import java.net.URI
import java.net.URL
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Dependencies arrive as lambdas, so the base URL, auth token, tool list and device identity are
 * read at each use rather than captured once. The default client sets the read timeout to zero,
 * which turns it off so OkHttp does not drop an idle WebSocket. The default scope uses a
 * SupervisorJob, so one failed launch does not cancel the others. With autoConnect false, pairing
 * and startIfPaired do not open a socket by themselves, and scheduleReconnect does nothing.
 */
internal class DeviceMeshManager(
    private val store: MeshStore,
    private val baseUrlProvider: () -> String,
    private val authTokenProvider: suspend () -> String?,
    private val localToolDefinitionsProvider: () -> List<ToolDefinition>,
    private val rpcExecutor: suspend (String, JsonObject) -> ToolResult,
    private val deviceNameProvider: () -> String,
    private val deviceTypeProvider: () -> MeshDeviceType,
    private val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build(),
    internal val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    private val autoConnect: Boolean = true,
) : MeshGateway {
    /**
     * Receives the decrypted text of each SYNC envelope; while it is null, SYNC messages are
     * dropped.
     */
    var syncDeltaHandler: ((String) -> Unit)? = null

    /**
     * ignoreUnknownKeys keeps decoding working when the server or a peer sends extra fields.
     * encodeDefaults writes fields even when they hold their default values, so receivers see
     * every field.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /**
     * Guards only the check-and-start step in ensureConnected, so concurrent callers start at most
     * one connection attempt between them.
     */
    private val stateMutex = Mutex()
    /**
     * The initial state comes from the stored config with every peer marked offline. Peers whose
     * device id is still blank (paired but not yet seen) are kept out of the runtime map but stay
     * in config.peers.
     */
    internal val mutableSnapshot = MutableStateFlow(
        MeshRuntimeSnapshot(
            config = store.loadConfig(),
            peers = store.loadConfig()?.peers.orEmpty().associate {
                it.deviceId to MeshPeerInfo(
                    deviceId = it.deviceId,
                    deviceName = it.deviceName,
                    deviceType = it.deviceType,
                    isOnline = false,
                )
            }.filterKeys { it.isNotBlank() },
        ),
    )
    /**
     * The current socket. It is set by openWebSocket's coroutine and cleared by disconnect and
     * updateDisconnected, and sendPayload fails while it is null.
     */
    private var webSocket: WebSocket? = null
    /**
     * Cached mesh key, loaded at construction and refreshed by pairing and connecting. While it is
     * null, incoming envelopes are dropped and sendPayload throws.
     */
    private var symmetricKey: ByteArray? = store.loadSymmetricKey()
    /**
     * Counter stamped on each outgoing envelope as seq; scheduleReconnect also increments it to
     * pick its backoff step.
     */
    private val sequence = AtomicLong(0)
    /**
     * RPCs waiting for a peer's RPC_RESPONSE, keyed by request id. The response handler removes
     * and completes the entry, and sendRpc removes it when its wait ends.
     */
    private val pendingResponses = ConcurrentHashMap<String, CompletableDeferred<MeshRpcResponse>>()
    /**
     * Holds at most one pending reconnect, because scheduleReconnect cancels the previous job
     * before it launches a new one.
     */
    internal var reconnectJob: Job? = null
    /**
     * Completed by onOpen, or failed by onFailure or a missing token. ensureConnected waits on it,
     * and while it is still active, new callers join it instead of opening a second socket.
     */
    internal var connectDeferred: CompletableDeferred<Unit>? = null

    override fun snapshot(): MeshRuntimeSnapshot = mutableSnapshot.value

    /**
     * Returns silently unless both a config and a key are stored. Every peer is reset to offline
     * and any error is cleared before connecting, because presence is only known once the server
     * reports it again.
     */
    override suspend fun startIfPaired() {
        val config = store.loadConfig() ?: return
        val key = store.loadSymmetricKey() ?: return
        symmetricKey = key
        mutableSnapshot.update { current ->
            current.copy(
                config = config,
                peers = config.peers.associate {
                    it.deviceId to MeshPeerInfo(
                        deviceId = it.deviceId,
                        deviceName = it.deviceName,
                        deviceType = it.deviceType,
                        isOnline = false,
                    )
                }.filterKeys { id -> id.isNotBlank() },
                error = null,
            )
        }
        if (autoConnect) ensureConnected()
    }

    /**
     * Local teardown always runs first: the socket is closed, the key and store are cleared, and
     * the snapshot is reset. The mesh id is read before the reset because the fresh snapshot has
     * no config. The server DELETE is best effort: it is skipped without a token or mesh id, and
     * runCatching swallows its failure.
     */
    override suspend fun unpair() {
        val meshId = snapshot().config?.meshId
        disconnect()
        symmetricKey = null
        store.clear()
        mutableSnapshot.value = MeshRuntimeSnapshot()
        val authToken = authTokenProvider() ?: return
        if (meshId != null) {
            runCatching {
                requestJson(
                    path = "/v1/mesh/unpair?meshId=$meshId",
                    method = "DELETE",
                    authToken = authToken,
                    body = null,
                )
            }
        }
    }

    /**
     * Starts pairing as the initiator. The public half of a fresh key pair goes to the server, and
     * the private half is stored under the returned pairingId so pollPairingStatus can derive the
     * shared key later. Throws when there is no auth token or when any of the three response
     * fields is missing.
     */
    override suspend fun initiatePairing(): MeshPairingInitResult {
        val authToken = authTokenProvider() ?: error("Not authenticated.")
        val keyPair = MeshCrypto.generateKeyPair()
        val response = requestJson(
            path = "/v1/mesh/pair/init",
            method = "POST",
            authToken = authToken,
            body = buildJsonObject {
                put("publicKey", MeshCrypto.exportPublicKey(keyPair.publicKey))
                put("deviceName", deviceNameProvider())
                put("deviceType", deviceTypeProvider().wireName)
            },
        )
        val pairingId = response["pairingId"]?.jsonPrimitive?.content ?: error("Missing pairingId in mesh response.")
        val pairingSecret = response["pairingSecret"]?.jsonPrimitive?.content ?: error("Missing pairingSecret in mesh response.")
        val pairingCode = response["pairingCode"]?.jsonPrimitive?.content ?: error("Missing pairingCode in mesh response.")
        store.savePendingInitiatorPrivateKey(pairingId, keyPair.privateKey)
        val host = baseUrlProvider().removePrefix("https://").removePrefix("http://").trimEnd('/')
        // Values are appended as-is in key=value pairs joined by &, the same layout that
        // completePairing splits apart.
        var qrPayload = buildString {
            append("spectrion://mesh/pair?id=")
            append(pairingId)
            append("&publicKey=")
            append(MeshCrypto.exportPublicKey(keyPair.publicKey))
            append("&secret=")
            append(pairingSecret)
            append("&host=")
            append(host)
        }
        // If this device already belongs to a mesh, the mesh id and key are added so the responder
        // joins that mesh instead of deriving a new one. For example, meshId "m1" and key bytes K
        // become the base64url of "m1:" followed by the standard base64 of K.
        val config = snapshot().config
        if (config != null) {
            val key = store.loadSymmetricKey()
            if (key != null && config.meshId.isNotBlank()) {
                val meshPayload = "${config.meshId}:${Base64.getEncoder().encodeToString(key)}"
                val encoded = Base64.getUrlEncoder().withoutPadding().encodeToString(meshPayload.toByteArray(Charsets.UTF_8))
                qrPayload += "&mesh=$encoded"
            }
        }
        return MeshPairingInitResult(pairingId, pairingSecret, pairingCode, qrPayload)
    }

    /**
     * Returns false until the server reports status "completed"; any other or missing status
     * counts as still pending. The existing mesh id and key are passed on, so an initiator already
     * in a mesh keeps its key instead of deriving one from this exchange.
     */
    override suspend fun pollPairingStatus(pairingId: String): Boolean {
        val authToken = authTokenProvider() ?: error("Not authenticated.")
        val privateKey = store.loadPendingInitiatorPrivateKey(pairingId) ?: error("Pairing session not found locally.")
        val response = requestJson(
            path = "/v1/mesh/pair/status/$pairingId",
            method = "GET",
            authToken = authToken,
            body = null,
        )
        val status = response["status"]?.jsonPrimitive?.content
        if (status != "completed") return false
        val publicKey = response["responderPublicKey"]?.jsonPrimitive?.content ?: error("Missing responder public key.")
        val peerName = response["responderDeviceName"]?.jsonPrimitive?.content ?: "Device"
        val peerType = MeshDeviceType.fromWireName(response["responderDeviceType"]?.jsonPrimitive?.content)
        finalizePairing(
            privateKey = privateKey,
            peerPublicKey = MeshCrypto.importPublicKey(publicKey),
            peerName = peerName,
            peerType = peerType,
            existingMeshId = snapshot().config?.meshId,
            existingMeshKey = store.loadSymmetricKey(),
        )
        // The pending private key is removed only after finalizePairing returns, so if it throws,
        // the key stays for another poll.
        store.removePendingInitiatorPrivateKey(pairingId)
        return true
    }

    /**
     * Responder side: parses the QR built by initiatePairing, sends this device's own fresh public
     * key to the server, then finalizes with the initiator's public key taken from the QR.
     */
    override suspend fun completePairing(qrString: String) {
        val authToken = authTokenProvider() ?: error("Not authenticated.")
        val uri = URI(qrString)
        // rawQuery keeps percent escapes intact. Each pair is split at its first = only, so base64
        // values that end in = padding survive. Pairs without = are dropped, and toMap keeps the
        // last value for a repeated key.
        val params = uri.rawQuery.orEmpty()
            .split("&")
            .mapNotNull {
                val parts = it.split("=", limit = 2)
                if (parts.size == 2) parts[0] to parts[1] else null
            }
            .toMap()
        val pairingId = params["id"] ?: error("Invalid pairing QR.")
        val peerPublicKey = params["publicKey"] ?: error("Invalid pairing QR.")
        val pairingSecret = params["secret"] ?: error("Invalid pairing QR.")
        // A malformed mesh parameter decodes to null, and pairing then derives a new mesh id and
        // key as if none were given.
        val meshCredentials = params["mesh"]?.let(::decodeMeshCredentials)

        val keyPair = MeshCrypto.generateKeyPair()
        val response = requestJson(
            path = "/v1/mesh/pair/complete",
            method = "POST",
            authToken = authToken,
            body = buildJsonObject {
                put("pairingId", pairingId)
                put("pairingSecret", pairingSecret)
                put("publicKey", MeshCrypto.exportPublicKey(keyPair.publicKey))
                put("deviceName", deviceNameProvider())
                put("deviceType", deviceTypeProvider().wireName)
            },
        )
        // The flag is compared as text, so only a JSON true or the string "true" counts as
        // success.
        if (response["success"]?.jsonPrimitive?.content != "true") error("Pairing failed.")
        finalizePairing(
            privateKey = keyPair.privateKey,
            peerPublicKey = MeshCrypto.importPublicKey(peerPublicKey),
            peerName = response["initiatorDeviceName"]?.jsonPrimitive?.content ?: "Device",
            peerType = MeshDeviceType.fromWireName(response["initiatorDeviceType"]?.jsonPrimitive?.content),
            existingMeshId = meshCredentials?.first,
            existingMeshKey = meshCredentials?.second,
        )
    }

    /**
     * Connects if needed, picks a target, sends an encrypted RPC envelope, then suspends until the
     * response with the same request id arrives. Throws when no online peer fits, when sending
     * fails, or with a timeout after 120 seconds.
     */
    override suspend fun sendRpc(toolName: String, arguments: JsonObject, targetDeviceId: String?): MeshRpcResponse {
        ensureConnected()
        val resolvedTarget = resolveTargetDevice(toolName, targetDeviceId)
            ?: error("No online mesh peer can execute '$toolName'.")
        val requestId = UUID.randomUUID().toString()
        val deferred = CompletableDeferred<MeshRpcResponse>()
        // The deferred is registered before sending, so a response that arrives very quickly still
        // finds its entry.
        pendingResponses[requestId] = deferred
        sendPayload(
            toDeviceId = resolvedTarget,
            type = MeshMessageType.RPC,
            payload = json.encodeToString(
                MeshRpcRequest.serializer(),
                MeshRpcRequest(
                    requestId = requestId,
                    toolName = toolName,
                    arguments = arguments,
                ),
            ).encodeToByteArray(),
        )
        return try {
            withTimeout(120_000) { deferred.await() }
        } finally {
            // Removing the entry in finally covers success, timeout and cancellation while
            // waiting.
            pendingResponses.remove(requestId)
        }
    }

    /**
     * Builds one proxy per tool name. Peers are visited by descending executionPriority of their
     * device type, with ties broken by device id, and putIfAbsent keeps the first provider. For
     * example, if peers with priority 3 and priority 1 both offer a tool, the proxy targets the
     * priority-3 peer. A peer missing from the runtime map ranks as 0.
     */
    override fun remoteProxyTools(): List<AndroidAgentTool> {
        val toolIndex = linkedMapOf<String, Pair<String, MeshToolInfo>>()
        snapshot().peerToolInfos.toSortedMap(
            compareByDescending<String> { deviceId ->
                snapshot().peers[deviceId]?.deviceType?.executionPriority ?: 0
            }.thenBy { it },
        ).forEach { (deviceId, tools) ->
            tools.forEach { tool ->
                toolIndex.putIfAbsent(tool.name, deviceId to tool)
            }
        }
        return toolIndex.values.map { (deviceId, toolInfo) ->
            RemoteMeshProxyTool(deviceId, toolInfo, this)
        }
    }

    /**
     * Returns null when there is no config or no configured peer. Each configured peer gets one
     * line: offline, online, or online with its advertised tools listed under the remote_ prefix.
     * The routing hints are added only when at least one peer has advertised tools.
     */
    override fun buildPromptContext(): String? {
        val config = snapshot().config ?: return null
        if (config.peers.isEmpty()) return null
        return buildString {
            append("[Device Mesh]\n")
            append("This device: ${config.deviceType.emoji} ${config.deviceName} (${config.deviceType.displayName})")
            config.peers.forEach { peer ->
                val runtime = snapshot().peers[peer.deviceId]
                val tools = snapshot().peerToolInfos[peer.deviceId].orEmpty()
                append("\n${peer.deviceType.emoji} ${peer.deviceName} (${peer.deviceType.displayName}) - ")
                when {
                    runtime?.isOnline != true -> append("offline")
                    tools.isEmpty() -> append("online")
                    else -> {
                        append("online, tools: ")
                        append(tools.joinToString(", ") { "remote_${it.name}" })
                    }
                }
            }
            if (snapshot().peerToolInfos.isNotEmpty()) {
                append("\n\nTool routing:")
                append("\n- remote_* tools execute on the owning device over Device Mesh.")
                append("\n- Prefer remote_* when the user explicitly mentions another device or needs its files/hardware.")
                append("\n- Use mesh_transfer to move files between devices.")
            }
        }
    }

    /**
     * Goes only to the first online peer, and is silently skipped when no peer is online.
     */
    override suspend fun sendSyncDeltas(payload: String) {
        val targetDeviceId = snapshot().onlinePeers.firstOrNull()?.deviceId ?: return
        sendPayload(targetDeviceId, MeshMessageType.SYNC, payload.encodeToByteArray())
    }

    // ──────────────────────────────────────────────
    // CLI Instance Deploy
    // ──────────────────────────────────────────────

    /**
     * Create a CLI deploy config.
     * Returns the config that should be sent to the CLI instance.
     */
    override fun createCliDeployConfig(instanceName: String): MeshCliDeployConfig {
        val config = snapshot().config
        val existingKey = store.loadSymmetricKey()

        val meshId: String
        val localDeviceId: String
        val localDeviceName: String
        val localDeviceType: MeshDeviceType
        val symmKey: ByteArray

        // An existing mesh is reused only when both the config and the key exist. Otherwise a
        // fresh local identity, a mesh id (SHA-256 hex of a random UUID) and a key are generated.
        // Nothing is stored here, so a new mesh only takes effect once saveCliPeer saves it.
        if (config != null && existingKey != null) {
            meshId = config.meshId
            localDeviceId = config.deviceId
            localDeviceName = config.deviceName
            localDeviceType = config.deviceType
            symmKey = existingKey
        } else {
            localDeviceId = UUID.randomUUID().toString()
            localDeviceName = deviceNameProvider()
            localDeviceType = deviceTypeProvider()
            meshId = MeshCrypto.sha256Hex(UUID.randomUUID().toString())
            symmKey = MeshCrypto.randomSymmetricKey()
        }

        // The CLI device id is the first 8 characters of a random UUID.
        val cliDeviceId = "" + UUID.randomUUID().toString().take(8)
        val symmKeyB64 = Base64.getEncoder().encodeToString(symmKey)

        // The JSON handed to the CLI names this device as its peer, so the CLI can address this
        // device and encrypt with the same key.
        val mcpJson = buildJsonObject {
            put("meshId", meshId)
            put("deviceId", cliDeviceId)
            put("deviceName", instanceName)
            put("peerDeviceId", localDeviceId)
            put("peerDeviceName", localDeviceName)
            put("peerDeviceType", localDeviceType.wireName)
            put("symmetricKey", symmKeyB64)
        }

        return MeshCliDeployConfig(
            meshId = meshId,
            cliDeviceId = cliDeviceId,
            localDeviceId = localDeviceId,
            localDeviceName = localDeviceName,
            localDeviceType = localDeviceType,
            symmetricKeyBase64 = symmKeyB64,
            cliConfig = mcpJson,
        )
    }

    /**
     * Save CLI peer to mesh config and connect.
     */
    override suspend fun saveCliPeer(deployConfig: MeshCliDeployConfig, instanceName: String) {
        // Add CLI peer to mesh config
        val cliPeer = MeshPeerConfig(
            deviceId = deployConfig.cliDeviceId,
            deviceName = instanceName,
            deviceType = MeshDeviceType.CLI,
            pairedAtEpochMillis = System.currentTimeMillis(),
        )
        // Adds the CLI peer to the current config when the deploy config targets the same mesh.
        // Otherwise a new config is built from the deploy config's local identity with the CLI as
        // its only peer, which replaces any earlier mesh config.
        val currentConfig = snapshot().config
        val newConfig = if (currentConfig != null && currentConfig.meshId == deployConfig.meshId) {
            currentConfig.addOrUpdatePeer(cliPeer)
        } else {
            MeshConfig(
                meshId = deployConfig.meshId,
                deviceId = deployConfig.localDeviceId,
                deviceName = deployConfig.localDeviceName,
                deviceType = deployConfig.localDeviceType,
                peers = listOf(cliPeer),
            )
        }
        store.saveConfig(newConfig)
        // The key is decoded from the deploy config and saved even when the existing mesh is
        // reused, in which case it is the same key.
        store.saveSymmetricKey(Base64.getDecoder().decode(deployConfig.symmetricKeyBase64))
        mutableSnapshot.update { it.copy(config = newConfig, error = null) }

        // Register the local device with its new meshId
        registerLocalDevice(newConfig)

        // startIfPaired reloads the config and key from the store, resets peers to offline and
        // connects.
        if (autoConnect) startIfPaired()
    }

    /**
     * Shared by both pairing sides. Without existing credentials, the key and mesh id are derived
     * from this side's private key and the peer's public key, so both devices compute the same
     * values. The new peer is stored with a blank device id until learnPeer fills in its real id.
     * A config that belongs to another mesh is replaced by a new one with a new local device id.
     */
    private suspend fun finalizePairing(
        privateKey: ByteArray,
        peerPublicKey: ByteArray,
        peerName: String,
        peerType: MeshDeviceType,
        existingMeshId: String? = null,
        existingMeshKey: ByteArray? = null,
    ) {
        val symmetricKey = existingMeshKey ?: MeshCrypto.deriveSharedKey(
            myPrivateKey = privateKey,
            theirPublicKey = peerPublicKey,
        )
        val meshId = existingMeshId ?: MeshCrypto.deriveMeshId(privateKey, peerPublicKey)
        val config = snapshot().config?.takeIf { it.meshId == meshId }?.addOrUpdatePeer(
            MeshPeerConfig(
                deviceId = "",
                deviceName = peerName,
                deviceType = peerType,
                pairedAtEpochMillis = System.currentTimeMillis(),
            ),
        ) ?: MeshConfig(
            meshId = meshId,
            deviceId = UUID.randomUUID().toString(),
            deviceName = deviceNameProvider(),
            deviceType = deviceTypeProvider(),
            peers = listOf(
                MeshPeerConfig(
                    deviceId = "",
                    deviceName = peerName,
                    deviceType = peerType,
                    pairedAtEpochMillis = System.currentTimeMillis(),
                ),
            ),
        )
        // The key and config are saved before the snapshot changes, so a later startIfPaired loads
        // the same state.
        store.saveSymmetricKey(symmetricKey)
        store.saveConfig(config)
        this.symmetricKey = symmetricKey
        // The whole snapshot is replaced: blank-id peers are kept out of the runtime map, and
        // other runtime fields such as tool lists and error go back to their defaults.
        mutableSnapshot.value = MeshRuntimeSnapshot(
            config = config,
            peers = config.peers
                .filter { peer -> peer.deviceId.isNotBlank() }
                .associate { peer ->
                peer.deviceId to MeshPeerInfo(
                    deviceId = peer.deviceId,
                    deviceName = peer.deviceName,
                    deviceType = peer.deviceType,
                    isOnline = false,
                )
            },
        )
        registerLocalDevice(config)
        if (autoConnect) ensureConnected()
    }

    /**
     * Returns at once when already connected. If another attempt is running, it does not start a
     * new one and waits on the shared deferred. Throws without a config or key. The 10-second wait
     * throws a timeout if the socket does not open in time, and rethrows any failure passed to
     * completeExceptionally.
     */
    private suspend fun ensureConnected() {
        val config = snapshot().config ?: error("No paired device.")
        val key = symmetricKey ?: store.loadSymmetricKey() ?: error("No mesh key saved.")
        symmetricKey = key

        // The lock makes the state check, the CONNECTING update and the creation of the new
        // deferred one atomic step.
        stateMutex.withLock {
            if (snapshot().connectionState == MeshConnectionState.CONNECTED) return
            if (connectDeferred?.isActive == true) return
            mutableSnapshot.update { it.copy(connectionState = MeshConnectionState.CONNECTING, error = null) }
            connectDeferred = CompletableDeferred()
            openWebSocket(config)
        }
        // The wait happens outside the lock, so other callers can join the same attempt.
        withTimeout(10_000) { connectDeferred?.await() }
    }

    /**
     * Returns immediately; the token lookup and socket creation run in scope, and their outcome
     * reaches ensureConnected only through connectDeferred. Listener callbacks run on OkHttp's
     * threads, so any work that suspends is launched into scope.
     */
    private fun openWebSocket(config: MeshConfig) {
        scope.launch {
            val authToken = authTokenProvider()
            if (authToken == null) {
                connectDeferred?.completeExceptionally(IllegalStateException("Not authenticated."))
                updateDisconnected("Not authenticated.")
                scheduleReconnect()
                return@launch
            }
            // Prefer a dedicated WebSocket token, falling back to the auth token
            val wsToken = runCatching { fetchWebSocketToken(authToken) }.getOrNull() ?: authToken
            val url = toWebSocketUrl(baseUrlProvider(), config, wsToken)
            val request = Request.Builder().url(url).build()
            webSocket = okHttpClient.newWebSocket(
                request,
                object : WebSocketListener() {
                    // Marks the socket connected and releases waiters first. The hello and tool
                    // list are then sent in the background, and their failures are ignored.
                    override fun onOpen(webSocket: WebSocket, response: Response) {
                        mutableSnapshot.update {
                            it.copy(connectionState = MeshConnectionState.CONNECTED, error = null)
                        }
                        connectDeferred?.complete(Unit)
                        scope.launch {
                            runCatching {
                                sendHello()
                                sendToolList()
                            }
                        }
                    }

                    // Each message is handled in its own coroutine, so messages can be processed
                    // concurrently and are not guaranteed to finish in arrival order.
                    override fun onMessage(webSocket: WebSocket, text: String) {
                        scope.launch { handleSocketMessage(text) }
                    }

                    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                        updateDisconnected(reason)
                        scheduleReconnect()
                    }

                    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                        connectDeferred?.completeExceptionally(t)
                        updateDisconnected(t.message ?: "Mesh connection failed.")
                        scheduleReconnect()
                    }
                },
            )
        }
    }

    /**
     * Returns null when the response has no token field; HTTP errors throw from requestJson.
     */
    private suspend fun fetchWebSocketToken(authToken: String): String? {
        val body = requestJson("/v1/mesh/ws-token", "POST", authToken, buildJsonObject {})
        return body["token"]?.jsonPrimitive?.content
    }

    /**
     * Tries three shapes in turn on the same text: a server presence event, a server
     * acknowledgement (which is ignored), then an encrypted envelope. The first shape that decodes
     * wins. Text that fits none of them, that fails to decrypt, or that arrives while no key is
     * loaded is dropped without an error.
     */
    internal suspend fun handleSocketMessage(text: String) {
        json.decodeOrNull<MeshEvent>(text)?.let { event ->
            handleEvent(event)
            return
        }
        json.decodeOrNull<MeshAck>(text)?.let { return }

        val envelope = json.decodeOrNull<MeshEnvelope>(text) ?: return
        val key = symmetricKey ?: return
        val plaintext = runCatching {
            MeshCrypto.decrypt(envelope.nonce, envelope.payload, envelope.tag, key)
        }.getOrNull() ?: return

        val fromDevice = envelope.from.orEmpty()
        when (envelope.type) {
            MeshMessageType.RPC -> {
                val request = json.decodeFromString(MeshRpcRequest.serializer(), plaintext.decodeToString())
                // Only tools that this device offers and that are not blocked are run. Other
                // requests are dropped without a reply, so the caller waits until its own timeout.
                if (!isSharedToolName(request.toolName)) return
                // The tool runs in its own coroutine so a slow tool does not hold up message
                // handling. Any failure, including a failed reply send, is swallowed.
                scope.launch {
                    runCatching {
                        val result = rpcExecutor(request.toolName, request.arguments)
                        sendPayload(
                            toDeviceId = fromDevice,
                            type = MeshMessageType.RPC_RESPONSE,
                            payload = json.encodeToString(
                                MeshRpcResponse.serializer(),
                                result.toMeshRpcResponse(request.requestId),
                            ).encodeToByteArray(),
                        )
                    }
                }
            }
            MeshMessageType.RPC_RESPONSE -> {
                val response = json.decodeFromString(MeshRpcResponse.serializer(), plaintext.decodeToString())
                // A request id that is unknown or has already timed out finds no entry, and the
                // response is ignored.
                pendingResponses.remove(response.requestId)?.complete(response)
            }
            MeshMessageType.TOOL_LIST -> {
                val payload = json.decodeFromString(MeshToolListPayload.serializer(), plaintext.decodeToString())
                // The peer's previous tool list is replaced, not merged.
                mutableSnapshot.update { state ->
                    state.copy(
                        peerToolInfos = state.peerToolInfos + (fromDevice to payload.tools),
                    )
                }
            }
            MeshMessageType.SYNC -> {
                syncDeltaHandler?.invoke(plaintext.decodeToString())
            }
            MeshMessageType.TOOL_LIST_REQUEST -> {
                // A request from one peer triggers a broadcast of the tool list to every
                // configured peer with a known id.
                scope.launch { runCatching { sendToolList() } }
            }
            MeshMessageType.HELLO -> {
                val payload = json.decodeFromString(MeshHelloPayload.serializer(), plaintext.decodeToString())
                // A blank name falls back to the name already known in the runtime map, then to
                // "Device".
                val resolvedName = payload.deviceName.ifBlank {
                    snapshot().peers[fromDevice]?.deviceName ?: "Device"
                }
                learnPeer(
                    deviceId = fromDevice,
                    peerInfo = MeshPeerInfo(
                        deviceId = fromDevice,
                        deviceName = resolvedName,
                        deviceType = payload.deviceType,
                        isOnline = true,
                        protocolVersion = payload.meshProtocolVersion,
                        appVersion = payload.appVersion,
                    ),
                )
            }
            else -> Unit
        }
    }

    /**
     * Only device_online and device_offline are handled; any other event name is ignored.
     */
    private fun handleEvent(event: MeshEvent) {
        when (event.event) {
            "device_online" -> {
                val peer = snapshot().peers[event.deviceId]
                if (peer != null) {
                    mutableSnapshot.update {
                        it.copy(
                            peers = it.peers + (event.deviceId to peer.copy(isOnline = true, lastSeenAt = event.ts)),
                        )
                    }
                } else {
                    // Unknown device_id — try to match a blank-deviceId paired peer
                    val config = snapshot().config
                    // The first blank-id peer is taken regardless of its name. learnPeer then
                    // replaces a blank entry with that same name, because the name is copied over.
                    val blankPeer = config?.peers?.firstOrNull { it.deviceId.isBlank() }
                    if (blankPeer != null) {
                        learnPeer(
                            deviceId = event.deviceId,
                            peerInfo = MeshPeerInfo(
                                deviceId = event.deviceId,
                                deviceName = blankPeer.deviceName,
                                deviceType = blankPeer.deviceType,
                                isOnline = true,
                                lastSeenAt = event.ts,
                            ),
                        )
                    } else {
                        // A device that the config does not know is still added to it as a peer,
                        // named from the first 8 characters of its id, for example "Device
                        // 1a2b3c4d".
                        learnPeer(
                            deviceId = event.deviceId,
                            peerInfo = MeshPeerInfo(
                                deviceId = event.deviceId,
                                deviceName = "Device ${event.deviceId.take(8)}",
                                deviceType = MeshDeviceType.UNKNOWN,
                                isOnline = true,
                                lastSeenAt = event.ts,
                            ),
                        )
                    }
                }
            }
            "device_offline" -> {
                // Offline events for unknown devices are ignored. A known device also loses its
                // advertised tools, so proxies and routing stop choosing it.
                val peer = snapshot().peers[event.deviceId] ?: return
                mutableSnapshot.update {
                    it.copy(
                        peers = it.peers + (event.deviceId to peer.copy(isOnline = false, lastSeenAt = event.ts)),
                        peerToolInfos = it.peerToolInfos - event.deviceId,
                    )
                }
            }
        }
    }

    /**
     * Saves a peer under its real device id and updates its runtime info. A blank-id config entry
     * with the same display name is treated as the same device and replaced; this is how a peer
     * paired before its id was known gets that id. pairedAtEpochMillis is set to the current time
     * on each call. Without a config, nothing is saved or updated.
     */
    private fun learnPeer(deviceId: String, peerInfo: MeshPeerInfo) {
        val currentConfig = snapshot().config ?: return
        // If a blank-deviceId peer exists for this name, replace it with the real deviceId
        val blankMatch = currentConfig.peers.firstOrNull { it.deviceId.isBlank() && it.deviceName == peerInfo.deviceName }
        val newConfig = if (blankMatch != null) {
            currentConfig.removePeer(blankMatch.deviceId).addOrUpdatePeer(
                MeshPeerConfig(
                    deviceId = deviceId,
                    deviceName = peerInfo.deviceName,
                    deviceType = peerInfo.deviceType,
                    pairedAtEpochMillis = System.currentTimeMillis(),
                ),
            )
        } else {
            currentConfig.addOrUpdatePeer(
                MeshPeerConfig(
                    deviceId = deviceId,
                    deviceName = peerInfo.deviceName,
                    deviceType = peerInfo.deviceType,
                    pairedAtEpochMillis = System.currentTimeMillis(),
                ),
            )
        }
        store.saveConfig(newConfig)
        mutableSnapshot.update {
            it.copy(
                config = newConfig,
                peers = it.peers + (deviceId to peerInfo),
            )
        }
    }

    /**
     * Sends this device's identity to every configured peer with a known id, each in its own
     * encrypted envelope. A failed send throws and stops the remaining sends.
     */
    internal suspend fun sendHello() {
        val config = snapshot().config ?: return
        val payload = json.encodeToString(
            MeshHelloPayload.serializer(),
            MeshHelloPayload(
                meshProtocolVersion = 1,
                appVersion = "1.2.5",
                deviceId = config.deviceId,
                deviceName = config.deviceName,
                deviceType = config.deviceType,
            ),
        ).encodeToByteArray()
        config.peers
            .filter { it.deviceId.isNotBlank() }
            .forEach { peer ->
                sendPayload(peer.deviceId, MeshMessageType.HELLO, payload)
            }
    }

    /**
     * Advertises only local tools that are neither proxies (remote_ prefix) nor blocklisted, which
     * matches what isSharedToolName accepts for incoming RPCs. As in sendHello, a failed send
     * stops the remaining sends.
     */
    internal suspend fun sendToolList() {
        val config = snapshot().config ?: return
        val payload = json.encodeToString(
            MeshToolListPayload.serializer(),
            MeshToolListPayload(
                tools = localToolDefinitionsProvider()
                    .filterNot { it.name.startsWith("remote_") }
                    .filterNot { it.name in REMOTE_SHARE_BLOCKLIST }
                    .map { it.toMeshToolInfo() },
            ),
        ).encodeToByteArray()
        config.peers
            .filter { it.deviceId.isNotBlank() }
            .forEach { peer ->
                sendPayload(peer.deviceId, MeshMessageType.TOOL_LIST, payload)
            }
    }

    /**
     * Checks incoming RPCs: the name must pass the same filters as sendToolList and must exist
     * among the current local tools.
     */
    private fun isSharedToolName(name: String): Boolean {
        if (name.startsWith("remote_") || name in REMOTE_SHARE_BLOCKLIST) return false
        return localToolDefinitionsProvider().any { it.name == name }
    }

    /**
     * The key check comes before ensureConnected, so a device without a key fails fast instead of
     * trying to connect. Throws when there is no socket or when OkHttp refuses the message; a true
     * result from send only means the message was queued.
     */
    private suspend fun sendPayload(toDeviceId: String, type: MeshMessageType, payload: ByteArray) {
        val key = symmetricKey ?: error("No mesh key available.")
        ensureConnected()
        val encrypted = MeshCrypto.encrypt(payload, key)
        val envelope = MeshEnvelope(
            to = toDeviceId,
            type = type,
            seq = sequence.incrementAndGet(),
            nonce = encrypted.nonce,
            payload = encrypted.ciphertext,
            tag = encrypted.tag,
        )
        val encoded = json.encodeToString(MeshEnvelope.serializer(), envelope)
        val sent = webSocket?.send(encoded) == true
        if (!sent) error("Failed to send mesh payload.")
    }

    /**
     * Announces this device's identity under its mesh id to the server. It is skipped without a
     * token, and HTTP errors propagate to the pairing or CLI call that invoked it.
     */
    private suspend fun registerLocalDevice(config: MeshConfig) {
        val authToken = authTokenProvider() ?: return
        requestJson(
            path = "/v1/mesh/register",
            method = "POST",
            authToken = authToken,
            body = buildJsonObject {
                put("meshId", config.meshId)
                put("deviceId", config.deviceId)
                put("deviceName", config.deviceName)
                put("deviceType", config.deviceType.wireName)
                put("appVersion", "1.2.5")
                put("meshProtocolVersion", 1)
            },
        )
    }

    /**
     * A blocking OkHttp call made from a suspend function. Only POST sends a body, and it sends an
     * empty object when body is null; any method other than POST and DELETE becomes GET. Non-2xx
     * responses throw with up to 240 characters of the body, and an empty body yields an empty
     * object.
     */
    private suspend fun requestJson(
        path: String,
        method: String,
        authToken: String,
        body: JsonObject?,
    ): JsonObject {
        val request = Request.Builder()
            .url(baseUrlProvider().trimEnd('/') + path)
            .header("Authorization", "Bearer $authToken")
            .apply {
                when (method) {
                    "POST" -> {
                        header("Content-Type", "application/json")
                        post(json.encodeToString(JsonObject.serializer(), body ?: buildJsonObject {}).toRequestBody(JSON_MEDIA_TYPE))
                    }
                    "DELETE" -> delete()
                    else -> get()
                }
            }
            .build()

        okHttpClient.newCall(request).execute().use { response ->
            val payload = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                error("Mesh HTTP ${response.code}: ${payload.take(240)}")
            }
            return if (payload.isBlank()) buildJsonObject { } else json.decodeFromString(JsonObject.serializer(), payload)
        }
    }

    /**
     * An explicit id wins only when that peer is online; an offline explicit id returns null with
     * no fallback. Otherwise the first online peer that advertised the tool is chosen, and failing
     * that, the online peer with the highest executionPriority, even if it never listed the tool.
     */
    private fun resolveTargetDevice(toolName: String, explicitDeviceId: String?): String? {
        if (!explicitDeviceId.isNullOrBlank()) {
            return explicitDeviceId.takeIf { snapshot().peers[it]?.isOnline == true }
        }
        return snapshot().peerToolInfos.entries
            .firstOrNull { (deviceId, tools) ->
                tools.any { it.name == toolName } && snapshot().peers[deviceId]?.isOnline == true
            }
            ?.key
            ?: snapshot().onlinePeers.maxByOrNull { it.deviceType.executionPriority }?.deviceId
    }

    /**
     * Reverses the mesh parameter from initiatePairing: base64url text of "meshId:base64Key",
     * split at the first colon. Any decode error or a missing colon returns null.
     */
    private fun decodeMeshCredentials(encoded: String): Pair<String, ByteArray>? {
        return runCatching {
            val decoded = String(Base64.getUrlDecoder().decode(encoded), Charsets.UTF_8)
            val parts = decoded.split(":", limit = 2)
            parts[0] to Base64.getDecoder().decode(parts[1])
        }.getOrNull()
    }

    private fun toWebSocketUrl(baseUrl: String, config: MeshConfig, authToken: String): String {
        val base = URL(baseUrl)
        val scheme = if (base.protocol == "http") "ws" else "wss"
        val port = if (base.port == -1) "" else ":${base.port}"
        return "$scheme://${base.host}$port/v1/mesh/ws?token=$authToken&deviceId=${config.deviceId}&meshId=${config.meshId}"
    }

    /**
     * Cancels any pending reconnect and closes the socket with normal-closure code 1000. Clearing
     * connectDeferred lets the next ensureConnected start a fresh attempt.
     */
    private fun disconnect() {
        reconnectJob?.cancel()
        connectDeferred = null
        webSocket?.close(1000, "disconnect")
        webSocket = null
    }

    /**
     * Every peer goes offline and all tool lists are dropped, because presence is only valid while
     * connected; the message becomes the snapshot error.
     */
    internal fun updateDisconnected(message: String) {
        webSocket = null
        mutableSnapshot.update {
            it.copy(
                connectionState = MeshConnectionState.DISCONNECTED,
                peers = it.peers.mapValues { (_, peer) -> peer.copy(isOnline = false) },
                peerToolInfos = emptyMap(),
                error = message,
            )
        }
    }

    /**
     * The backoff is 2^attempt seconds, where attempt is the shared sequence counter mod 6, so
     * each wait is 1, 2, 4, 8, 16 or 32 seconds. For example, a counter value of 9 gives attempt 3
     * and an 8-second wait. Failures from the retry itself are swallowed.
     */
    internal fun scheduleReconnect() {
        if (!autoConnect || snapshot().config == null) return
        reconnectJob?.cancel()
        reconnectJob = scope.launch {
            val attempt = (sequence.incrementAndGet() % 6).toInt()
            delay((1 shl attempt).coerceAtMost(60) * 1_000L)
            runCatching { ensureConnected() }
        }
    }

    /**
     * Turns any decoding failure into null so handleSocketMessage can try message shapes one after
     * another.
     */
    private inline fun <reified T> Json.decodeOrNull(value: String): T? =
        runCatching { decodeFromString<T>(value) }.getOrNull()

    companion object {
        // Content type used for every POST body in requestJson.
        private val JSON_MEDIA_TYPE = "application/json".toMediaType()

        // Local tools in this set are never advertised to peers and never run for them; both
        // sendToolList and isSharedToolName check it.
        private val REMOTE_SHARE_BLOCKLIST = setOf(
            "web_search", "web_fetch", "calculator", "date_time", "text_transform",
            "password_gen", "weather", "", "pdf_tool", "zip_tool",
            "memory", "knowledge_base", "contacts", "calendar", "reminders",
            "notes", "email", "clipboard", "device_info", "self_config",
            "notification", "sessions_spawn", "sessions_list", "sessions_send",
            "sessions_history", "session_status", "tool_catalog", "store_search",
            "extensions", "mesh_transfer",
        )
    }
}
