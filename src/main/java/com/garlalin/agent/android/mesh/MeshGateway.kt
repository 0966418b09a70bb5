package com.garlalin.agent.android.mesh

import com.garlalin.agent.android.core.tool.ToolResult
import com.garlalin.agent.android.tools.AndroidAgentTool
import java.net.URISyntaxException
import kotlinx.serialization.json.JsonObject

/**
 * Facade for mesh operations.
 */
interface MeshGateway {

    // ── Lifecycle ──────────────────────────────────────────────────────────

    /**
     * Start the mesh client when the device is already paired.
     */
    suspend fun startIfPaired()

    /**
     * Start a pairing flow and return the data needed to display it.
     */
    suspend fun initiatePairing(): MeshPairingInitResult

    /**
     * Check whether the pairing with the given id has completed.
     */
    suspend fun pollPairingStatus(pairingId: String): Boolean

    /**
     * Complete pairing from a scanned QR string.
     */
    @Throws(URISyntaxException::class)
    suspend fun completePairing(qrString: String)

    /**
     * Create a deploy config for a CLI instance.
     */
    fun createCliDeployConfig(instanceName: String): MeshCliDeployConfig

    /**
     * Persist the peer produced by a deployed CLI.
     */
    suspend fun saveCliPeer(deployConfig: MeshCliDeployConfig, instanceName: String)

    /**
     * Remove the pairing.
     */
    suspend fun unpair()

    // ── Runtime snapshot ────────────────────────────────────────────────────

    fun snapshot(): MeshRuntimeSnapshot
    /** Convenience: true when paired. */
    fun isPaired(): Boolean = snapshot().isPaired
    /** Returns non-null snapshot only when paired. */
    fun runtimeSnapshot(): MeshRuntimeSnapshot? = snapshot().takeIf { it.isPaired }

    // ── RPC ────────────────────────────────────────────────────────────────

    /**
     * Call a tool on a remote peer via the mesh, optionally on a specific target device.
     */
    suspend fun sendRpc(toolName: String, arguments: JsonObject, targetDeviceId: String? = null): MeshRpcResponse

    // ── Prompt context ──────────────────────────────────────────────────────

    /**
     * Return a prompt fragment describing available mesh peers.
     */
    fun buildPromptContext(): String?

    // ── Tool proxies ────────────────────────────────────────────────────────

    /**
     * Return local agent tools that forward calls through the mesh.
     */
    fun remoteProxyTools(): List<AndroidAgentTool>

    /** Forward a sync deltas payload to the mesh. */
    suspend fun sendSyncDeltas(payload: String) { /* no-op by default */ }
}

/**
 * Appends each file as a "- name: path" line after a "Files:" header. The trailing newline is
 * trimmed. imagesB64 stays null, not an empty list, when there are no images.
 */
fun ToolResult.toMeshRpcResponse(requestId: String): MeshRpcResponse {
    val trimmedContent = buildString {
        append(content)
        if (files.isNotEmpty()) {
            append("\n\nFiles:\n")
            files.forEach { f -> append("- ${f.name}: ${f.path}\n") }
        }
    }.trimEnd()
    return MeshRpcResponse(
        requestId = requestId,
        content = trimmedContent,
        isError = isError,
        images = images.takeIf { it.isNotEmpty() }?.map { img -> img.toBase64() },
    )
}
