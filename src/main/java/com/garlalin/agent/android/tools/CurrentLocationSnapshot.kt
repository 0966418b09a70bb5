/*
 * Holds the latitude and longitude of one position, plus its accuracy in meters when known.
 */
package com.garlalin.agent.android.tools

data class CurrentLocationSnapshot(
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Double? = null,
)
