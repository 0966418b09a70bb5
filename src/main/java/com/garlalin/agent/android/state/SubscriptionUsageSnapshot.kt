/*
 * Groups a plan name with optional day, week and month usage figures; any of them may be null.
 */
package com.garlalin.agent.android.state

data class SubscriptionUsageSnapshot(
    val plan: String? = null,
    val daily: UsagePeriodSnapshot? = null,
    val weekly: UsagePeriodSnapshot? = null,
    val monthly: UsagePeriodSnapshot? = null
)
