/*
 * A serializable reply to a mesh request, matched by requestId, optionally carrying images.
 */
package com.garlalin.agent.android.mesh

import kotlinx.serialization.Serializable

@Serializable
data class MeshRpcResponse(
    val requestId: String,
    val content: String,
    val isError: Boolean,
    val images: List<String>? = null,
)
