/*
 * Carries a required subscription status with optional plan, tier and date strings.
 */
package com.garlalin.agent.android.account

data class SubscriptionPayload(
    val status: String,
    val plan: String? = null,
    val tier: String? = null,
    val trialEndsAt: String? = null,
    val currentPeriodEnd: String? = null,
)
