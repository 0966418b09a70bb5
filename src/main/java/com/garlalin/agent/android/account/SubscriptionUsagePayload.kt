/*
 * Pairs an optional plan with optional daily, weekly and monthly usage snapshots, all defaulting
 * to null.
 */
package com.garlalin.agent.android.account

import com.garlalin.agent.android.state.UsagePeriodSnapshot

data class SubscriptionUsagePayload(
    val plan: String? = null,
    val daily: UsagePeriodSnapshot? = null,
    val weekly: UsagePeriodSnapshot? = null,
    val monthly: UsagePeriodSnapshot? = null,
)
