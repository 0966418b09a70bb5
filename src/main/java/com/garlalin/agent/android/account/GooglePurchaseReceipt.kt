/*
 * Describes a Google purchase by product, plan and token; acknowledged defaults to false.
 */
package com.garlalin.agent.android.account

data class GooglePurchaseReceipt(
    val productId: String,
    val plan: String,
    val purchaseToken: String,
    val orderId: String? = null,
    val purchaseTimeMillis: Long? = null,
    val acknowledged: Boolean = false,
)
