/*
 * Display info provider that supplies no snapshot, returning null on each call.
 */
package com.garlalin.agent.android.tools

class NoOpDeviceDisplayInfoProvider : DeviceDisplayInfoProvider {
    override fun snapshot(): DeviceDisplaySnapshot? = null
}
