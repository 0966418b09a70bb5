/*
 * Account identity fields, each nullable and defaulting to null.
 */
package com.garlalin.agent.android.state

data class AccountProfile(
    val userId: String? = null,
    val email: String? = null,
    val displayName: String? = null,
    val authProvider: String? = null,
)
