package com.garlalin.agent.android.update

import kotlinx.coroutines.flow.StateFlow

/**
 * Checks the server for a newer app version; results surface through state.
 */
interface AppUpdateChecker {
    val state: StateFlow<AppUpdateUiState>

    suspend fun check()

    fun skipVersion(version: String)
}
