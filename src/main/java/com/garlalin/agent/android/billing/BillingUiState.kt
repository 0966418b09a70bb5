/*
 * Holds billing state as one immutable snapshot; the defaults describe supported billing that is
 * not yet ready, with no products, ownership or messages.
 */
package com.garlalin.agent.android.billing

data class BillingUiState(
    val isSupported: Boolean = true,
    val isReady: Boolean = false,
    val isLoading: Boolean = false,
    val isPurchasing: Boolean = false,
    val products: List<BillingProduct> = emptyList(),
    val ownedProductIds: Set<String> = emptySet(),
    val statusMessage: String? = null,
    val errorMessage: String? = null,
)
