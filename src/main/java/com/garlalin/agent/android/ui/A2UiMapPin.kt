/*
 * Holds one map pin as a latitude/longitude pair with an optional, nullable title.
 */
package com.garlalin.agent.android.ui

internal data class A2UiMapPin(
    val lat: Double,
    val lng: Double,
    val title: String?,
)
