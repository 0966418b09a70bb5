/*
 * Declares account operations for the app layer. Unlike AuthSessionApi, no method takes a token,
 * so an implementation keeps the current token itself. Results come back as app state snapshots
 * rather than wire payloads. startGoogleOAuth returns a PendingBrowserAuth, and
 * completeGoogleOAuth takes a state string.
 */
package com.garlalin.agent.android.account

import com.garlalin.agent.android.state.AppSettingsSnapshot
import com.garlalin.agent.android.state.SubscriptionSnapshot
import com.garlalin.agent.android.state.SubscriptionUsageSnapshot

interface AuthSessionManager {
    suspend fun login(email: String, password: String): AppSettingsSnapshot
    suspend fun register(email: String, password: String): AppSettingsSnapshot
    suspend fun loginWithGoogleIdToken(idToken: String): AppSettingsSnapshot
    suspend fun loginWithGoogleCode(code: String, redirectUri: String): AppSettingsSnapshot
    /**
     * The result is nullable, so callers must handle having no token; force defaults to false.
     */
    suspend fun refreshTokenIfNeeded(force: Boolean = false): String?
    suspend fun syncSubscription(): SubscriptionSnapshot
    suspend fun startTrial(): SubscriptionSnapshot
    suspend fun syncGooglePurchase(receipt: GooglePurchaseReceipt): SubscriptionSnapshot
    suspend fun fetchCheckoutUrl(): String
    suspend fun fetchUsage(): SubscriptionUsageSnapshot
    suspend fun startGoogleOAuth(): PendingBrowserAuth
    /**
     * The defaults give 300,000 ms (five minutes) at a 2,000 ms interval, which is 150 intervals.
     */
    suspend fun completeGoogleOAuth(
        state: String,
        timeoutMillis: Long = 300_000L,
        pollIntervalMillis: Long = 2_000L,
    ): AppSettingsSnapshot
    suspend fun deleteAccount()
    /**
     * This is the only member that does not suspend.
     */
    fun logout()
}
