/*
 * Serializable kinds of change, encoded by name in JSON.
 */
package com.garlalin.agent.android.runtime

import kotlinx.serialization.Serializable

@Serializable
enum class SyncAction { CREATE, UPDATE, DELETE }
