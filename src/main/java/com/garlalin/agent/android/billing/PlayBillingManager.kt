/*
 * Manages Google Play subscription billing for the UI through one state flow. Each public
 * operation takes a shared mutex and sets a loading or purchasing flag. It then connects the
 * gateway, queries or launches through it, and writes a final state or an error message. Restore
 * and purchase also pass purchased receipts to the auth session manager and acknowledge any that
 * are unacknowledged. Failures inside the locked block are caught by runCatching and end up in
 * errorMessage.
 */
package com.garlalin.agent.android.billing

import android.app.Activity
import com.garlalin.agent.android.account.AuthSessionManager
import com.garlalin.agent.android.account.GooglePurchaseReceipt
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class PlayBillingManager(
    private val gateway: PlayStoreGateway,
    private val authSessionManager: AuthSessionManager,
    private val productIds: List<String> = DEFAULT_PLAY_SUBSCRIPTION_IDS,
) : BillingManager {
    /**
     * Every change goes through update with copy, so any field a branch does not name keeps its
     * previous value.
     */
    private val mutableState = MutableStateFlow(BillingUiState())
    /**
     * Serializes refresh, restore and purchase so their flags and gateway calls do not interleave.
     * Mutex is not reentrant, so these methods must not call one another while holding it.
     */
    private val mutex = Mutex()

    override val state: StateFlow<BillingUiState> = mutableState.asStateFlow()

    override suspend fun refreshProducts() {
        mutex.withLock {
            // The previous statusMessage is kept here and survives a successful refresh unless the
            // store returns no products.
            mutableState.update { it.copy(isLoading = true, errorMessage = null) }
            runCatching {
                gateway.connect()
                // Both queries must succeed. If either throws, the failure branch runs and the
                // earlier products and owned ids stay in state.
                val purchases = gateway.queryActiveSubscriptions()
                val products = gateway.querySubscriptionProducts(productIds)
                mutableState.update {
                    it.copy(
                        isReady = true,
                        isLoading = false,
                        products = products.sortedBy { product -> planOrderIndex(product.plan) }.map { product -> toBillingProduct(product) },
                        ownedProductIds = purchases.mapTo(linkedSetOf()) { purchase -> purchase.productId },
                        statusMessage = if (products.isEmpty()) {
                            "Google Play products are not available yet for this account."
                        } else {
                            // Keeps the existing status text when at least one product came back.
                            it.statusMessage
                        },
                        errorMessage = null,
                    )
                }
            }.onFailure { error ->
                mutableState.update {
                    // Only isReady, isLoading and errorMessage change, so any previously loaded
                    // products remain listed.
                    it.copy(
                        isReady = false,
                        isLoading = false,
                        errorMessage = error.message ?: "Could not connect to Google Play Billing.",
                    )
                }
            }
        }
    }

    override suspend fun restorePurchases() {
        mutex.withLock {
            // Unlike refresh, this clears statusMessage up front, because every successful path
            // below writes a new one.
            mutableState.update { it.copy(isLoading = true, statusMessage = null, errorMessage = null) }
            runCatching {
                gateway.connect()
                val purchases = gateway.queryActiveSubscriptions()
                // The count covers only purchases that syncPurchases forwarded, which can be fewer
                // than the purchases list.
                val syncedCount = syncPurchases(purchases, acknowledgeUnacked = true)
                mutableState.update {
                    // ownedProductIds is replaced with every queried product id, including
                    // purchases that were not synced or counted.
                    it.copy(
                        isLoading = false,
                        ownedProductIds = purchases.mapTo(linkedSetOf()) { purchase -> purchase.productId },
                        statusMessage = if (syncedCount > 0) {
                            "Restored $syncedCount Play subscription${if (syncedCount == 1) "" else "s"}."
                        } else {
                            "No active Play subscriptions were found to restore."
                        },
                        errorMessage = null,
                    )
                }
            }.onFailure { error ->
                mutableState.update {
                    it.copy(
                        isLoading = false,
                        errorMessage = error.message ?: "Could not restore Play purchases.",
                    )
                }
            }
        }
    }

    override suspend fun purchase(activity: Activity?, plan: String) {
        mutex.withLock {
            if (activity == null) {
                mutableState.update { it.copy(errorMessage = "Google Play purchase requires an active Android Activity.") }
                // Returning inside withLock still releases the mutex. isPurchasing was never set,
                // so there is nothing to reset.
                return
            }
            mutableState.update { it.copy(isPurchasing = true, statusMessage = null, errorMessage = null) }
            runCatching {
                gateway.connect()
                // The store is queried only when no products are cached in state. That query also
                // fills the cache for later calls.
                val products = state.value.products.ifEmpty {
                    val storeProducts = gateway.querySubscriptionProducts(productIds)
                    val mapped = storeProducts.sortedBy { product -> planOrderIndex(product.plan) }.map { product -> toBillingProduct(product) }
                    mutableState.update { it.copy(products = mapped) }
                    storeProducts.map { product -> toBillingProduct(product) }
                }
                // The lookup matches on plan, so list order matters only if two products share a
                // plan.
                val billingProduct = products.firstOrNull { it.plan == plan }
                    ?: error("Google Play product for $plan is not available.")
                // Product details are fetched again because launching needs the gateway's own
                // product object, not the mapped BillingProduct.
                val storeProduct = gateway.querySubscriptionProducts(productIds).firstOrNull { it.plan == billingProduct.plan }
                    ?: error("Could not load Play Billing product details.")
                when (val result = gateway.launchSubscriptionPurchase(activity, storeProduct)) {
                    is PurchaseLaunchResult.Completed -> {
                        // Purchases returned by the launch are synced and acknowledged just like
                        // restored ones.
                        val syncedCount = syncPurchases(result.purchases, acknowledgeUnacked = true)
                        mutableState.update {
                            // The new ids are added to the existing owned set, whereas restore
                            // replaces the whole set.
                            it.copy(
                                isPurchasing = false,
                                ownedProductIds = it.ownedProductIds + result.purchases.map { purchase -> purchase.productId },
                                statusMessage = if (syncedCount > 0) {
                                    "Play subscription synced for ${billingProduct.plan.replaceFirstChar { c -> c.uppercaseChar() }}."
                                } else {
                                    "Google Play returned the purchase, but no active entitlement was ready to sync."
                                },
                                errorMessage = null,
                            )
                        }
                    }
                    // Cancellation is reported as a status, not an error.
                    PurchaseLaunchResult.UserCancelled -> {
                        mutableState.update {
                            it.copy(
                                isPurchasing = false,
                                statusMessage = "Purchase cancelled.",
                                errorMessage = null,
                            )
                        }
                    }
                    PurchaseLaunchResult.Pending -> {
                        mutableState.update {
                            it.copy(
                                isPurchasing = false,
                                statusMessage = "Purchase is pending approval in Google Play.",
                                errorMessage = null,
                            )
                        }
                    }
                    // Nothing is synced in this case; the message points the user to restore.
                    PurchaseLaunchResult.AlreadyOwned -> {
                        mutableState.update {
                            it.copy(
                                isPurchasing = false,
                                statusMessage = "This subscription is already owned in Google Play. Use Restore to sync it.",
                                errorMessage = null,
                            )
                        }
                    }
                    is PurchaseLaunchResult.Failed -> {
                        // statusMessage stays null, as it was cleared when the purchase started.
                        mutableState.update {
                            it.copy(
                                isPurchasing = false,
                                errorMessage = result.message,
                            )
                        }
                    }
                }
            }.onFailure { error ->
                mutableState.update {
                    it.copy(
                        isPurchasing = false,
                        errorMessage = error.message ?: "Could not launch Google Play Billing.",
                    )
                }
            }
        }
    }

    /**
     * Returns how many purchases were sent to the auth session manager. An exception from the sync
     * or the acknowledge call aborts the loop and propagates to the caller's runCatching.
     */
    private suspend fun syncPurchases(
        purchases: List<StorePurchase>,
        acknowledgeUnacked: Boolean,
    ): Int {
        var syncedCount = 0
        // Only PURCHASED purchases are considered; other states are skipped without being counted.
        for (purchase in purchases.filter { it.state == StorePurchaseState.PURCHASED }) {
            // Product ids that planFromProductId cannot map to a plan are skipped and not counted.
            val plan = planFromProductId(purchase.productId) ?: continue
            authSessionManager.syncGooglePurchase(
                GooglePurchaseReceipt(
                    productId = purchase.productId,
                    plan = plan,
                    purchaseToken = purchase.purchaseToken,
                    orderId = purchase.orderId,
                    purchaseTimeMillis = purchase.purchaseTimeMillis.takeIf { it > 0L },
                    acknowledged = purchase.isAcknowledged,
                )
            )
            // Acknowledging happens after the sync, so the receipt carries the acknowledged flag
            // from before this call.
            if (acknowledgeUnacked && !purchase.isAcknowledged) {
                gateway.acknowledgePurchase(purchase.purchaseToken)
            }
            syncedCount += 1
        }
        return syncedCount
    }
}
