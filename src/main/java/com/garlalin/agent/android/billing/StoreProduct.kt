/*
 * Describes one subscription product for display and purchase, where offerToken and the library
 * ProductDetails default to null.
 */
package com.garlalin.agent.android.billing

import com.android.billingclient.api.ProductDetails

data class StoreProduct(
    val productId: String,
    val plan: String,
    val title: String,
    val description: String,
    val priceLabel: String,
    val offerToken: String? = null,
    val productDetails: ProductDetails? = null,
)
