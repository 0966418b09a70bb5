/*
 * Extension helpers for mesh data: updating a config's peer list, converting tool definitions to
 * and from the mesh tool format, Base64 conversion of bytes, and path normalization.
 */
package com.garlalin.agent.android.mesh

import com.garlalin.agent.android.core.tool.ToolDefinition
import com.garlalin.agent.android.core.tool.ToolParameters
import com.garlalin.agent.android.core.tool.ToolProperty
import java.io.File
import java.util.Base64

fun MeshConfig.addOrUpdatePeer(peer: MeshPeerConfig): MeshConfig {
    val updated = peers.toMutableList()
    // A blank incoming deviceId never matches, so such a peer always takes the append branch; a
    // matching deviceId replaces that entry in place, keeping its position.
    val index = updated.indexOfFirst { it.deviceId == peer.deviceId && peer.deviceId.isNotBlank() }
    if (index >= 0) {
        updated[index] = peer
    } else {
        // Before appending, entries with a blank deviceId and the same deviceName are dropped, so
        // a blank-id "Tablet" entry is replaced by a new "Tablet" peer.
        updated.removeAll { it.deviceId.isBlank() && it.deviceName == peer.deviceName }
        updated.add(peer)
    }
    return copy(peers = updated)
}

fun MeshConfig.removePeer(deviceId: String): MeshConfig {
    return copy(peers = peers.filterNot { it.deviceId == deviceId })
}

/**
 * Prefixes the name with remote_ and copies parameters, mapping enumValues to enum; toMeshToolInfo
 * below maps back without adding a prefix.
 */
fun MeshToolInfo.toRemoteDefinition(): ToolDefinition {
    return ToolDefinition(
        name = "remote_$name",
        description = "$description Runs remotely over Device Mesh.",
        parameters = ToolParameters(
            properties = parameters.properties.mapValues { (_, property) ->
                ToolProperty(
                    type = property.type,
                    description = property.description,
                    enum = property.enumValues
                )
            },
            required = parameters.required
        )
    )
}

fun ToolDefinition.toMeshToolInfo(): MeshToolInfo {
    return MeshToolInfo(
        name = name,
        description = description,
        parameters = MeshToolParameters(
            properties = parameters.properties.mapValues { (_, property) ->
                MeshToolProperty(
                    type = property.type,
                    description = property.description,
                    enumValues = property.enum
                )
            },
            required = parameters.required
        )
    )
}

fun ByteArray.toBase64(): String {
    return Base64.getEncoder().encodeToString(this)
}

fun String.base64ToBytes(): ByteArray {
    return Base64.getDecoder().decode(this)
}

fun normalizeMeshFilePath(path: String): String {
    return File(path).path
}
