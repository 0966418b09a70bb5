package com.garlalin.agent.android.tools

/**
 * A geocoded location.
 *
 * @property latitude Latitude in degrees.
 * @property longitude Longitude in degrees.
 * @property name Place display name.
 * @property country Country display name.
 */
data class GeocodingResult(
    val latitude: Double,
    val longitude: Double,
    val name: String,
    val country: String,
)
