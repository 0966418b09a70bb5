/*
 * Serializable record that pairs a tool name with a condition and an optional expiry time in
 * milliseconds.
 */
package com.garlalin.agent.android.runtime

import kotlinx.serialization.Serializable

@Serializable
data class AutoApproveRule(
    val toolName: String,
    val condition: AutoApproveCondition,
    val expiresAtMs: Long? = null,
)
