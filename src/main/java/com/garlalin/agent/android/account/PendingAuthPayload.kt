/*
 * Reports an auth status; token and email are optional and null by default.
 */
package com.garlalin.agent.android.account

data class PendingAuthPayload(
    val status: String,
    val token: String? = null,
    val email: String? = null,
)
