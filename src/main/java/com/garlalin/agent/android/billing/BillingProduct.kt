/*
 * Display-only product fields, copied from a StoreProduct by toBillingProduct.
 */
package com.garlalin.agent.android.billing

data class BillingProduct(
    val productId: String,
    val plan: String,
    val title: String,
    val description: String,
    val priceLabel: String,
)
