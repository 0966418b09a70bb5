/*
 * User id and email, with optional display name and subscription details.
 */
package com.garlalin.agent.android.account

data class AuthUserPayload(
    val id: String,
    val email: String,
    val displayName: String? = null,
    val subscription: SubscriptionPayload? = null,
)
