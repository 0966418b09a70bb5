/*
 * Lists the kinds of mesh message; each constant serializes as its lowercase snake-case name, so
 * renaming a constant leaves the wire format unchanged.
 */
package com.garlalin.agent.android.mesh

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class MeshMessageType {
    @SerialName("sync") SYNC,
    @SerialName("rpc") RPC,
    @SerialName("rpc_response") RPC_RESPONSE,
    @SerialName("tool_list") TOOL_LIST,
    @SerialName("tool_list_request") TOOL_LIST_REQUEST,
    @SerialName("task_handoff") TASK_HANDOFF,
    @SerialName("hello") HELLO,
    @SerialName("ping") PING,
    @SerialName("ack") ACK
}
