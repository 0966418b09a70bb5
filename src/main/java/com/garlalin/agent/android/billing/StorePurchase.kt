/*
 * Describes one store purchase; the defaults give a purchased, unacknowledged purchase with no
 * order id and time zero.
 */
package com.garlalin.agent.android.billing

data class StorePurchase(
    val productId: String,
    val purchaseToken: String,
    val orderId: String? = null,
    val purchaseTimeMillis: Long = 0L,
    val isAcknowledged: Boolean = false,
    val state: StorePurchaseState = StorePurchaseState.PURCHASED,
)
