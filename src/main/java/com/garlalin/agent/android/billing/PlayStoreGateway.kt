/*
 * Puts the Play Store behind suspending calls that return app-level product, purchase and
 * launch-result types.
 */
package com.garlalin.agent.android.billing

import android.app.Activity

interface PlayStoreGateway {
    suspend fun connect()
    suspend fun querySubscriptionProducts(productIds: List<String>): List<StoreProduct>
    suspend fun queryActiveSubscriptions(): List<StorePurchase>
    /**
     * Unlike BillingManager.purchase, this call requires a non-null Activity and reports its
     * outcome as a PurchaseLaunchResult.
     */
    suspend fun launchSubscriptionPurchase(activity: Activity, product: StoreProduct): PurchaseLaunchResult
    suspend fun acknowledgePurchase(purchaseToken: String)
}
