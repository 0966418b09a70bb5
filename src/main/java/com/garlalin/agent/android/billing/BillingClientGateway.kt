/*
 * Adapts the Google Play Billing client to PlayStoreGateway by turning its callback APIs into
 * suspending calls. Connection setup, product and purchase queries and acknowledgement each
 * suspend until the library callback resumes them. A response code other than OK becomes an
 * IllegalStateException carrying the debug message, or a fallback text when that message is blank.
 * A purchase launch stores a CompletableDeferred in pendingPurchaseResult, and onPurchasesUpdated,
 * registered as the client's listener, takes that deferred and completes it with a mapped
 * PurchaseLaunchResult.
 */
package com.garlalin.agent.android.billing

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import java.util.concurrent.atomic.AtomicReference

/**
 * responseTimeoutMillis bounds how long a launched purchase flow waits for onPurchasesUpdated,
 * 45,000 ms by default.
 */
class BillingClientGateway(
    context: Context,
    private val responseTimeoutMillis: Long = 45_000L,
) : PlayStoreGateway, PurchasesUpdatedListener {
    /**
     * Serializes connection setup so that concurrent connect calls start at most one
     * startConnection at a time.
     */
    private val connectionMutex = Mutex()
    /**
     * Holds the deferred of the single purchase flow currently awaiting a result, or null when
     * none is waiting.
     */
    private val pendingPurchaseResult = AtomicReference<CompletableDeferred<PurchaseLaunchResult>?>(null)
    /**
     * The gateway itself is the purchases listener, so results of launched billing flows arrive in
     * onPurchasesUpdated; pending purchases are enabled for one-time products and prepaid plans.
     */
    private val billingClient = BillingClient.newBuilder(context)
        .setListener(this)
        .enableAutoServiceReconnection()
        .enablePendingPurchases(
            PendingPurchasesParams.newBuilder()
                .enableOneTimeProducts()
                .enablePrepaidPlans()
                .build(),
        )
        .build()

    override suspend fun connect() {
        // Fast path that skips the lock when the client is already connected.
        if (billingClient.isReady) {
            return
        }

        connectionMutex.withLock {
            // Another caller may have connected while we waited for the lock.
            if (billingClient.isReady) {
                return
            }

            // If setup fails, the exception leaves withLock and releases the mutex, so a later
            // connect call tries again.
            connectAndAwait()
        }
    }

    override suspend fun querySubscriptionProducts(productIds: List<String>): List<StoreProduct> {
        // An empty id list returns at once without calling the billing client.
        if (productIds.isEmpty()) {
            return emptyList()
        }

        return suspendCancellableCoroutine { continuation ->
            val params = QueryProductDetailsParams.newBuilder()
                .setProductList(
                    productIds.map { productId ->
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(productId)
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build()
                    },
                )
                .build()

            billingClient.queryProductDetailsAsync(params) { result, queryResult ->
                if (continuation.isCompleted) {
                    return@queryProductDetailsAsync
                }

                if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                    continuation.resumeWithException(
                        IllegalStateException(
                            result.debugMessage.ifBlank {
                                "Could not query Play products (${result.responseCode})."
                            },
                        ),
                    )
                    return@queryProductDetailsAsync
                }

                // mapNotNull drops details that toStoreProduct maps to null, so the result can be
                // shorter than productIds.
                continuation.resume(
                    queryResult.productDetailsList.mapNotNull(::toStoreProduct),
                )
            }
        }
    }

    override suspend fun queryActiveSubscriptions(): List<StorePurchase> = suspendCancellableCoroutine { continuation ->
        billingClient.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build(),
        ) { result, purchases ->
            if (continuation.isCompleted) {
                return@queryPurchasesAsync
            }

            if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                continuation.resumeWithException(
                    IllegalStateException(
                        result.debugMessage.ifBlank {
                            "Could not query Play purchases (${result.responseCode})."
                        },
                    ),
                )
                return@queryPurchasesAsync
            }

            // Each Purchase may expand into several StorePurchase entries through
            // flattenPurchases, and flatMap joins them into one list.
            continuation.resume(purchases.flatMap(::flattenPurchases))
        }
    }

    override suspend fun launchSubscriptionPurchase(
        activity: Activity,
        product: StoreProduct,
    ): PurchaseLaunchResult {
        // Both the offer token and the product details are needed to build the flow params; if
        // either is missing, Failed is returned before any pending state is touched.
        val offerToken = product.offerToken
            ?: return PurchaseLaunchResult.Failed("Google Play subscription offer token is missing.")
        val productDetails = product.productDetails
            ?: return PurchaseLaunchResult.Failed("Google Play product details are missing.")

        val pending = CompletableDeferred<PurchaseLaunchResult>()
        // The deferred is registered before launchBillingFlow so that a listener callback cannot
        // miss it. Any earlier flow still waiting is completed as Failed, which lets its caller
        // resume instead of waiting for its timeout.
        val previous = pendingPurchaseResult.getAndSet(pending)
        previous?.complete(
            PurchaseLaunchResult.Failed("A new Google Play purchase replaced the previous pending flow."),
        )

        val launchResult = billingClient.launchBillingFlow(
            activity,
            BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(
                    listOf(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetails)
                            .setOfferToken(offerToken)
                            .build(),
                    ),
                )
                .build(),
        )

        if (launchResult.responseCode != BillingClient.BillingResponseCode.OK) {
            // compareAndSet clears the slot only if it still holds this flow's deferred, so a
            // newer flow registered meanwhile is left intact.
            pendingPurchaseResult.compareAndSet(pending, null)
            return launchResult.toLaunchFailure()
        }

        return try {
            // If no update arrives in time, withTimeout throws TimeoutCancellationException to the
            // caller. The finally block clears the slot on every outcome.
            withTimeout(responseTimeoutMillis) {
                pending.await()
            }
        } finally {
            pendingPurchaseResult.compareAndSet(pending, null)
        }
    }

    override suspend fun acknowledgePurchase(purchaseToken: String) {
        // A blank token returns without contacting Play.
        if (purchaseToken.isBlank()) {
            return
        }

        suspendCancellableCoroutine<Unit> { continuation ->
            billingClient.acknowledgePurchase(
                AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchaseToken)
                    .build(),
            ) { result ->
                if (continuation.isCompleted) {
                    return@acknowledgePurchase
                }

                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    continuation.resume(Unit)
                } else {
                    continuation.resumeWithException(
                        IllegalStateException(
                            result.debugMessage.ifBlank {
                                "Could not acknowledge Play purchase (${result.responseCode})."
                            },
                        ),
                    )
                }
            }
        }
    }

    override fun onPurchasesUpdated(
        result: com.android.billingclient.api.BillingResult,
        purchases: MutableList<Purchase>?,
    ) {
        // getAndSet(null) claims the deferred, so only one update completes a given flow; updates
        // that arrive while no flow is waiting are ignored.
        val pending = pendingPurchaseResult.getAndSet(null) ?: return
        if (pending.isCompleted) {
            return
        }

        when (result.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                val storePurchases = (purchases.orEmpty()).flatMap(::flattenPurchases)
                // One pending purchase makes the whole result Pending, even if other purchases in
                // the same update are complete.
                if (storePurchases.any { it.state == StorePurchaseState.PENDING }) {
                    pending.complete(PurchaseLaunchResult.Pending)
                } else {
                    pending.complete(PurchaseLaunchResult.Completed(storePurchases))
                }
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                pending.complete(PurchaseLaunchResult.UserCancelled)
            }
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                pending.complete(PurchaseLaunchResult.AlreadyOwned)
            }
            else -> {
                // Any other response code, such as a service error, becomes a failure through
                // toLaunchFailure.
                pending.complete(result.toLaunchFailure())
            }
        }
    }

    private suspend fun connectAndAwait() {
        suspendCancellableCoroutine<Unit> { continuation ->
            billingClient.startConnection(
                object : BillingClientStateListener {
                    override fun onBillingSetupFinished(result: com.android.billingclient.api.BillingResult) {
                        // Guards against a setup callback arriving after cancellation or after the
                        // continuation was already resumed.
                        if (continuation.isCompleted) {
                            return
                        }

                        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                            continuation.resume(Unit)
                        } else {
                            continuation.resumeWithException(
                                IllegalStateException(
                                    result.debugMessage.ifBlank {
                                        "Google Play Billing setup failed (${result.responseCode})."
                                    },
                                ),
                            )
                        }
                    }

                    // A disconnect is not handled here; the client is built with automatic service
                    // reconnection, and connect checks isReady before each setup.
                    override fun onBillingServiceDisconnected() {}
                },
            )
        }
    }
}
