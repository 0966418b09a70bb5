/*
 * Billing contract exposing UI state as a StateFlow, plus suspend purchase, restore and
 * product-refresh calls.
 */
package com.garlalin.agent.android.billing

import android.app.Activity
import kotlinx.coroutines.flow.StateFlow

interface BillingManager {
    val state: StateFlow<BillingUiState>

    suspend fun purchase(activity: Activity?, plan: String)

    suspend fun restorePurchases()

    suspend fun refreshProducts()
}
