/*
 * Provides a snapshot of the display's metrics, or null when none is available.
 */
package com.garlalin.agent.android.tools

interface DeviceDisplayInfoProvider {
    fun snapshot(): DeviceDisplaySnapshot?
}
