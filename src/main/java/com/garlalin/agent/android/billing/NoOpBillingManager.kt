/*
 * Implements BillingManager for environments without Play Billing, where state always reports
 * unsupported billing with a fixed status message and every operation returns at once.
 */
package com.garlalin.agent.android.billing

import android.app.Activity
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class NoOpBillingManager : BillingManager {
    /**
     * This flow is never updated after construction, so collectors only ever see this one value.
     */
    private val mutableState = MutableStateFlow(
        BillingUiState(
            isSupported = false,
            statusMessage = "Google Play Billing is unavailable in this environment.",
        ),
    )

    override val state: StateFlow<BillingUiState> = mutableState.asStateFlow()

    override suspend fun refreshProducts() = Unit

    override suspend fun restorePurchases() = Unit

    /**
     * The activity and plan are ignored, and no purchase flow starts.
     */
    override suspend fun purchase(activity: Activity?, plan: String) = Unit
}
