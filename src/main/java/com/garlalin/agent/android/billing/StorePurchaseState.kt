/*
 * Lists the states a StorePurchase can carry, where PURCHASED is the default.
 */
package com.garlalin.agent.android.billing

enum class StorePurchaseState {
    PURCHASED,
    PENDING,
    UNKNOWN,
}
