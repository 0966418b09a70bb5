/*
 * Maps Google Play Billing objects into the app's store and billing models. Product IDs are parsed
 * with a fixed pattern into a plan name, and toStoreProduct drops any product whose ID does not
 * match. toBillingProduct then narrows a StoreProduct to its display fields. flattenPurchases
 * splits one multi-product Purchase into one record per product ID, and planOrderIndex gives the
 * tiers a sort key.
 */
@file:JvmName("BillingManagerKt")

package com.garlalin.agent.android.billing

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase

private const val PLAY_SUBSCRIPTION_PRODUCT_TYPE = BillingClient.ProductType.SUBS

private const val PLAY_RESPONSE_TIMEOUT_MILLIS = 45_000L

val DEFAULT_PLAY_SUBSCRIPTION_IDS = listOf(
    "com.spectrion.starter.monthly",
    "com.spectrion.pro.monthly",
    "com.spectrion.ultra.monthly",
)

/**
 * The whole ID must match, and the tier is returned. For example, com.spectrion.pro.yearly gives
 * pro, while com.spectrion.pro.weekly gives null.
 */
fun planFromProductId(productId: String): String? =
    Regex("^com\\.spectrion\\.(starter|pro|ultra)\\.(monthly|yearly)$")
        .matchEntire(productId)
        ?.groupValues
        ?.getOrNull(1)

internal fun toStoreProduct(details: ProductDetails): StoreProduct? {
    val productId = details.productId
    val plan = planFromProductId(productId) ?: return null
    // Each offer is paired with each of its pricing phases and the first pair is kept. The price
    // is that phase's price, falling back to the one-time price and then to an empty string.
    val offer = details.subscriptionOfferDetails
        ?.flatMap { offerDetails ->
            offerDetails.pricingPhases.pricingPhaseList.map { offerDetails to it }
        }
        ?.firstOrNull()
    val priceLabel = offer?.second?.formattedPrice
        ?: details.oneTimePurchaseOfferDetails?.formattedPrice
        ?: ""

    // The title drops everything from the first " (" on, e.g. "Pro (Spectrion)" becomes "Pro". A
    // blank result falls back to the capitalised plan.
    return StoreProduct(
        productId = details.productId,
        plan = plan,
        title = details.title.substringBefore(" (").ifBlank { plan.replaceFirstChar { it.uppercaseChar() } },
        description = details.description,
        priceLabel = priceLabel.ifBlank { "Google Play" },
        offerToken = offer?.first?.offerToken,
        productDetails = details,
    )
}

internal fun toBillingProduct(product: StoreProduct): BillingProduct =
    BillingProduct(
        productId = product.productId,
        plan = product.plan,
        title = product.title,
        description = product.description,
        priceLabel = product.priceLabel,
    )

internal fun BillingResult.toLaunchFailure(): PurchaseLaunchResult.Failed =
    PurchaseLaunchResult.Failed(
        debugMessage.ifBlank {
            "Google Play Billing returned $responseCode."
        }
    )

internal fun flattenPurchases(purchase: Purchase): List<StorePurchase> =
    purchase.products.map { productId ->
        StorePurchase(
            productId = productId,
            purchaseToken = purchase.purchaseToken,
            orderId = purchase.orderId,
            purchaseTimeMillis = purchase.purchaseTime,
            isAcknowledged = purchase.isAcknowledged,
            state = when (purchase.purchaseState) {
                Purchase.PurchaseState.PURCHASED -> StorePurchaseState.PURCHASED
                Purchase.PurchaseState.PENDING -> StorePurchaseState.PENDING
                else -> StorePurchaseState.UNKNOWN
            },
        )
    }

/**
 * Unknown plans sort after the three known tiers.
 */
internal fun planOrderIndex(plan: String): Int = when (plan) {
    "starter" -> 0
    "pro" -> 1
    "ultra" -> 2
    else -> Int.MAX_VALUE
}
