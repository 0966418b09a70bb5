package com.garlalin.agent.android.mesh

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** Request to run an agent tool with the given arguments over the mesh. */
@Serializable
data class MeshRpcRequest(
    val requestId: String,
    val toolName: String,
    val arguments: JsonObject,
)
