/*
 * Network info provider that supplies no snapshot, returning null on each call.
 */
package com.garlalin.agent.android.tools

class NoOpDeviceNetworkInfoProvider : DeviceNetworkInfoProvider {
    override fun snapshot(): DeviceNetworkSnapshot? = null
}
