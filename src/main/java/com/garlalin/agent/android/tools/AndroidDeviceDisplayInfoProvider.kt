package com.garlalin.agent.android.tools

import android.content.Context
import android.content.res.Configuration

/**
 * Reads the display metrics and configuration of the context's resources.
 */
class AndroidDeviceDisplayInfoProvider(
    private val context: Context,
) : DeviceDisplayInfoProvider {
    @Suppress("DEPRECATION")
    override fun snapshot(): DeviceDisplaySnapshot {
        val metrics = context.resources.displayMetrics
        val configuration = context.resources.configuration
        return DeviceDisplaySnapshot(
            widthPixels = metrics.widthPixels,
            heightPixels = metrics.heightPixels,
            density = metrics.density,
            scaledDensity = metrics.scaledDensity,
            fontScale = configuration.fontScale,
            orientation = when (configuration.orientation) {
                Configuration.ORIENTATION_PORTRAIT -> "portrait"
                Configuration.ORIENTATION_LANDSCAPE -> "landscape"
                else -> "undefined"
            },
        )
    }
}
