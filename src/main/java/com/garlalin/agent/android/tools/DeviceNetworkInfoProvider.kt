/*
 * Supplies a network snapshot whose null result DeviceInfoTool reports as unavailable.
 */
package com.garlalin.agent.android.tools

interface DeviceNetworkInfoProvider {
    fun snapshot(): DeviceNetworkSnapshot?
}
