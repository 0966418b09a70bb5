/*
 * Holds the session token with its user, as returned by sign-in.
 */
package com.garlalin.agent.android.account

data class AuthResponsePayload(
    val token: String,
    val user: AuthUserPayload,
)
