/*
 * Implements MeshGateway for builds with no Device Mesh. Snapshot, lifecycle and lookup calls
 * return empty values or do nothing. Calls that must return pairing or deploy data throw
 * IllegalStateException through error().
 */
package com.garlalin.agent.android.mesh

import com.garlalin.agent.android.tools.AndroidAgentTool
import kotlinx.serialization.json.JsonObject

class NoOpMeshGateway : MeshGateway {

    override fun snapshot(): MeshRuntimeSnapshot = MeshRuntimeSnapshot()

    override suspend fun startIfPaired() = Unit

    override suspend fun unpair() = Unit

    override suspend fun initiatePairing(): MeshPairingInitResult {
        error("Device Mesh is not available in this environment.")
    }

    /**
     * Always reports the pairing as unfinished, whatever the id.
     */
    override suspend fun pollPairingStatus(pairingId: String): Boolean = false

    override suspend fun completePairing(qrString: String) {
        error("Device Mesh is not available in this environment.")
    }

    /**
     * Returns an error response instead of throwing, so RemoteMeshProxyTool turns the message into
     * a failed ToolResult.
     */
    override suspend fun sendRpc(
        toolName: String,
        arguments: JsonObject,
        targetDeviceId: String?,
    ): MeshRpcResponse = MeshRpcResponse(
        "noop",
        content = "Device Mesh is not available in this environment.",
        isError = true,
    )

    override fun remoteProxyTools(): List<AndroidAgentTool> = emptyList()

    override fun buildPromptContext(): String = ""

    override fun createCliDeployConfig(instanceName: String): MeshCliDeployConfig {
        error("Device Mesh is not available in this environment.")
    }

    override suspend fun saveCliPeer(deployConfig: MeshCliDeployConfig, instanceName: String) = Unit
}
