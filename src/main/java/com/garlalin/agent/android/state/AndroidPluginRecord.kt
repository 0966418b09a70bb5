/*
 * Immutable plugin record with identity, version, status, tool and hook counts, and an optional
 * error; it starts disabled with zero counts.
 */
package com.garlalin.agent.android.state

data class AndroidPluginRecord(
    val id: String,
    val name: String,
    val description: String,
    val version: String = "1.0.0",
    val status: AndroidPluginStatus = AndroidPluginStatus.DISABLED,
    val toolCount: Int = 0,
    val hookCount: Int = 0,
    val error: String? = null
)
