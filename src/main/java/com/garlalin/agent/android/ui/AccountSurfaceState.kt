package com.garlalin.agent.android.ui

/**
 * Defaults describe an idle state with no error and no pending external URL.
 */
internal data class AccountSurfaceState(
    val isBusy: Boolean = false,
    val errorMessage: String? = null,
    val pendingExternalUrl: String? = null,
)
