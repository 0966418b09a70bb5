/*
 * Describes one geofence by its center, radius, trigger kind and task text. createdAt defaults to
 * the construction time as an ISO-8601 Instant string. A new entry is unarmed and has no recorded
 * trigger.
 */
package com.garlalin.agent.android.state

import java.time.Instant

data class GeofenceEntry(
    val id: String,
    val name: String,
    val latitude: Double,
    val longitude: Double,
    val radius: Double,
    val triggerOn: String,
    val taskDescription: String,
    val createdAt: String = Instant.now().toString(),
    val isArmed: Boolean = false,
    val lastTriggeredAt: String? = null,
    val lastTransition: String? = null,
)
