/*
 * Serializable change record for one entity; fields may be null, and hlc defaults to current epoch
 * milliseconds.
 */
package com.garlalin.agent.android.runtime

import kotlinx.serialization.Serializable

@Serializable
data class SyncDelta(
    val entityType: SyncEntityType,
    val entityId: String,
    val action: SyncAction,
    val fields: Map<String, String>? = null,
    val hlc: Long = System.currentTimeMillis()
)
