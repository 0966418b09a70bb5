@file:JvmName("MeshGatewayKt")

package com.garlalin.agent.android.mesh

import com.garlalin.agent.android.core.tool.ToolResult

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
