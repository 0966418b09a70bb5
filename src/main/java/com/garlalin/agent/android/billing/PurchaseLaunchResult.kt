/*
 * Models each outcome of a purchase launch as a sealed set, so an exhaustive when must handle
 * every case.
 */
package com.garlalin.agent.android.billing

sealed interface PurchaseLaunchResult {
    /**
     * Carries the purchases the store returned.
     */
    data class Completed(val purchases: List<StorePurchase>) : PurchaseLaunchResult
    data object Pending : PurchaseLaunchResult
    data object AlreadyOwned : PurchaseLaunchResult
    data object UserCancelled : PurchaseLaunchResult
    data class Failed(val message: String) : PurchaseLaunchResult
}
