/*
 * Derives login, subscription and plan-tier state from a settings snapshot.
 */
package com.garlalin.agent.android.state

fun AppSettingsSnapshot.isLoggedIn(): Boolean = !authToken.isNullOrBlank()

fun AppSettingsSnapshot.isSubscribed(): Boolean =
    subscription.status == SubscriptionStatus.ACTIVE || subscription.status == SubscriptionStatus.TRIAL

/**
 * Prefers subscription tier, then plan, then serverPlanTier; null only when all three are null.
 */
val AppSettingsSnapshot.effectivePlanTier: String?
    get() = subscription.tier ?: subscription.plan ?: serverPlanTier
