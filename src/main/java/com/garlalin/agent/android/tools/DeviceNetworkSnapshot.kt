/*
 * Network state that DeviceInfoTool prints as yes/no lines plus the transport.
 */
package com.garlalin.agent.android.tools

data class DeviceNetworkSnapshot(
    val isConnected: Boolean,
    val transport: String,
    val isMetered: Boolean,
    val isValidated: Boolean,
)
