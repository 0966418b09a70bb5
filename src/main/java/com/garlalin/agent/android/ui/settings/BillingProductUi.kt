/*
 * Immutable display data for one billing product; isCurrent defaults to false.
 */
package com.garlalin.agent.android.ui.settings

data class BillingProductUi(
    val id: String,
    val name: String,
    val price: String,
    val features: List<String>,
    val isCurrent: Boolean = false
)
