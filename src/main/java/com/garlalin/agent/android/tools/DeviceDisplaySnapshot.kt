/*
 * Holds the display size in pixels, its density and font scaling, and the orientation as text.
 */
package com.garlalin.agent.android.tools

data class DeviceDisplaySnapshot(
    val widthPixels: Int,
    val heightPixels: Int,
    val density: Float,
    val scaledDensity: Float,
    val fontScale: Float,
    val orientation: String,
)
