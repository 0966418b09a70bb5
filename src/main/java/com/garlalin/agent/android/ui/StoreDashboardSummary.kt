/*
 * Counts of installed store items and billing products, both zero by default.
 */
package com.garlalin.agent.android.ui

data class StoreDashboardSummary(
    val installedItemCount: Int = 0,
    val billingProductCount: Int = 0
)
