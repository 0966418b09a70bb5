package com.garlalin.agent.android.tools

/** Result of arming a geofence, with an optional message. */
data class GeofenceArmResult(val armed: Boolean, val message: String? = null)
