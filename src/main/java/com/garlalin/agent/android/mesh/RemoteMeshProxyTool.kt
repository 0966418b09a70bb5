/*
 * Presents a tool owned by another mesh device as a local AndroidAgentTool. Each call sends the
 * tool name and arguments through the gateway's RPC to the owning device, then turns the reply
 * into a ToolResult.
 */
package com.garlalin.agent.android.mesh

import com.garlalin.agent.android.core.tool.ToolDefinition
import com.garlalin.agent.android.core.tool.ToolResult
import com.garlalin.agent.android.tools.AndroidAgentTool
import com.garlalin.agent.android.tools.ToolExecutionContext
import kotlinx.serialization.json.JsonObject

class RemoteMeshProxyTool(
    private val ownerDeviceId: String,
    private val toolInfo: MeshToolInfo,
    private val gateway: MeshGateway,
) : AndroidAgentTool {

    /**
     * Computed once, when the object is built, from toolInfo.
     */
    override val definition: ToolDefinition = toolInfo.toRemoteDefinition()

    override suspend fun execute(
        arguments: JsonObject,
        context: ToolExecutionContext,
    ): ToolResult {
        val response = gateway.sendRpc(
            toolName = toolInfo.name,
            arguments = arguments,
            targetDeviceId = ownerDeviceId,
        )
        return ToolResult(
            content = response.content,
            isError = response.isError,
            images = response.images.orEmpty().map { it.base64ToBytes() },
        )
    }
}
