/*
 * Declares the geofence store, keyed by id. removeMatching takes an id or a name, and it and clear
 * both return lists of entries.
 */
package com.garlalin.agent.android.state

import java.time.Instant

interface GeofenceStore {
    fun list(): List<GeofenceEntry>

    fun get(id: String): GeofenceEntry?

    fun put(entry: GeofenceEntry): GeofenceEntry

    fun removeMatching(idOrName: String): List<GeofenceEntry>

    fun clear(): List<GeofenceEntry>

    /**
     * triggeredAt defaults to the current time as an ISO-8601 string. The nullable result must be
     * handled by callers.
     */
    fun recordTrigger(
        id: String,
        transition: String,
        triggeredAt: String = Instant.now().toString(),
    ): GeofenceEntry?
}
