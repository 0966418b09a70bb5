/*
 * Serializable hello message carrying a device's mesh protocol version, app version, identity and
 * type.
 */
package com.garlalin.agent.android.mesh

import kotlinx.serialization.Serializable

@Serializable
data class MeshHelloPayload(
    val meshProtocolVersion: Int,
    val appVersion: String,
    val deviceId: String,
    val deviceName: String,
    val deviceType: MeshDeviceType,
)
