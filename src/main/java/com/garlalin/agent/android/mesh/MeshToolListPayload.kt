package com.garlalin.agent.android.mesh

import kotlinx.serialization.Serializable

/** Payload listing available tools. */
@Serializable
data class MeshToolListPayload(
    val tools: List<MeshToolInfo>
)
