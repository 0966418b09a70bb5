/*
 * User record whose display name, auth provider and subscription default to null.
 */
package com.garlalin.agent.android.account

data class CurrentUserPayload(
    val id: String,
    val email: String,
    val displayName: String? = null,
    val authProvider: String? = null,
    val subscription: SubscriptionPayload? = null,
)
