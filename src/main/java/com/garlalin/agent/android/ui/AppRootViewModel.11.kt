package com.garlalin.agent.android.ui

import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garlalin.agent.android.account.AuthSessionManager
import com.garlalin.agent.android.account.GoogleSignInHelper
import com.garlalin.agent.android.billing.BillingManager
import com.garlalin.agent.android.runtime.AppEnvironment
import com.garlalin.agent.android.state.AppSettingsStore
import com.garlalin.agent.android.state.isLoggedIn
import com.garlalin.agent.android.update.AppUpdateChecker
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal class AppRootViewModel(
    private val settingsStore: AppSettingsStore,
    private val authSessionManager: AuthSessionManager,
    private val billingManager: BillingManager,
    private val updateChecker: AppUpdateChecker,
) : ViewModel() {
    val uiState: StateFlow<AppRootUiState>

    private val accountState = MutableStateFlow(AccountSurfaceState())
    private var oauthJob: Job? = null

    fun startGoogleSignIn(activityContext: Context?) {
        // Only one sign-in may run at a time; cancelling the old job stops it from later
        // overwriting the loading or error state.
        oauthJob?.cancel()
        oauthJob = viewModelScope.launch {
            accountState.update { current ->
                current.copy(
                    isLoading = true,
                    errorMessage = null,
                )
            }
            runCatching {
                // Falls back to the browser OAuth flow when there is no activity context
                // or the native sign-in fails.
                if (activityContext != null) {
                    try {
                        val googleResult = GoogleSignInHelper(activityContext).signIn(activityContext)
                        // Returning here skips the browser flow once the native ID token login
                        // succeeds.
                        return@runCatching authSessionManager.loginWithGoogleIdToken(googleResult.idToken)
                    } catch (e: Exception) {
                        Log.w("GoogleSignIn", "Native sign-in failed, falling back to web OAuth", e)
                    }
                }
                val pending = authSessionManager.startGoogleOAuth()
                // Publishing the URL lets the UI open the browser while completion is awaited
                // below.
                accountState.update { current ->
                    current.copy(isLoading = true, errorMessage = null, externalUrl = pending.url)
                }
                authSessionManager.completeGoogleOAuth(pending.state, 300_000L, 2_000L)
            }.onSuccess {
                // Purchases are restored only when the store shows a logged-in user after the
                // login call.
                val snapshot = settingsStore.snapshot()
                if (snapshot.isLoggedIn) {
                    // A failed purchase restore is ignored, so the sign-in still counts as a
                    // success.
                    runCatching { billingManager.restorePurchases() }
                }
                accountState.update { current ->
                    current.copy(isLoading = false, errorMessage = null)
                }
            }.onFailure { error ->
                Log.e("GoogleSignIn", "Sign-in failed", error)
                // Rethrow cancellation so that a newer sign-in cancelling this job ends quietly
                // instead of showing an error message.
                if (error is CancellationException) throw error
                accountState.update { current ->
                    current.copy(isLoading = false, errorMessage = error.message ?: "Google sign-in failed.")
                }
            }
        }
    }

    /**
     * The UI should call this after opening the URL, so the same link is not opened again.
     */
    fun consumePendingExternalUrl() {
        accountState.update { current ->
            current.copy(externalUrl = null)
        }
    }

    fun refreshAppUpdateStatus() {
        viewModelScope.launch {
            updateChecker.check()
        }
    }

    fun openAppUpdateStore() {
        // With no store URL there is nothing to open, so the state is left unchanged.
        val targetUrl = uiState.value.appUpdate.storeUrl ?: return
        accountState.update { current ->
            current.copy(errorMessage = null, externalUrl = targetUrl)
        }
    }

    fun skipAppUpdate() {
        updateChecker.skipVersion(uiState.value.appUpdate.latestVersion)
    }

    fun refreshBillingCatalog() {
        viewModelScope.launch {
            billingManager.refreshProducts()
        }
    }

    fun restorePlayPurchases() {
        viewModelScope.launch {
            // Widgets are refreshed only after the restore call returns.
            billingManager.restorePurchases()
            AppEnvironment.refreshWidgets()
        }
    }
}
