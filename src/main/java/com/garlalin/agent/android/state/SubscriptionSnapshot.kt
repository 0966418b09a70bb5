/*
 * Holds one reading of subscription state; status defaults to NONE and every other field to null.
 */
package com.garlalin.agent.android.state

data class SubscriptionSnapshot(
    val status: SubscriptionStatus = SubscriptionStatus.NONE,
    val plan: String? = null,
    val tier: String? = null,
    val trialEndsAt: String? = null,
    val currentPeriodEnd: String? = null
)
