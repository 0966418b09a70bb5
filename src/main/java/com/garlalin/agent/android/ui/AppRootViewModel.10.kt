package com.garlalin.agent.android.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garlalin.agent.android.account.AuthSessionManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AppRootViewModel(
    private val authSessionManager: AuthSessionManager,
    private val channelController: ChannelSurfaceController,
) : ViewModel() {
    private val accountState = MutableStateFlow(AccountSurfaceState())
    private val channelState = MutableStateFlow(ChannelSurfaceState())

    fun disconnectTelegramUser() {
        viewModelScope.launch {
            channelState.update {
                it.copy(
                    loading = true,
                    statusMessage = null,
                )
            }
            // The state is read after the loading flag is set, so the controller receives loading
            // = true and statusMessage cleared rather than the pre-call snapshot.
            val result = channelController.disconnectTelegramUser(channelState.value)
            // On success the controller's returned state replaces the whole channel state, so any
            // field it does not carry over is reset; loading is forced off here regardless.
            result.onSuccess { next ->
                channelState.value = next.copy(
                    loading = false,
                )
            }
            result.onFailure { error ->
                channelState.update {
                    it.copy(
                        loading = false,
                        statusMessage = error.message ?: "Could not disconnect Telegram relay.",
                    )
                }
            }
        }
    }
    fun login(email: String, password: String) {
        runAccountAction(restorePlayEntitlements = true) {
            authSessionManager.login(email, password)
        }
    }

    fun register(email: String, password: String) {
        runAccountAction(restorePlayEntitlements = true) {
            authSessionManager.register(email, password)
        }
    }

    fun refreshAccount() {
        // The three calls run in order inside one action, so usage is fetched only after the token
        // refresh and subscription sync complete.
        runAccountAction {
            authSessionManager.refreshTokenIfNeeded()
            authSessionManager.syncSubscription()
            authSessionManager.fetchUsage()
        }
    }

    fun loadUsage() {
        runAccountAction {
            authSessionManager.fetchUsage()
        }
    }

    fun startTrial() {
        runAccountAction {
            authSessionManager.startTrial()
        }
    }

    fun openCheckout() {
        viewModelScope.launch {
            accountState.update { it.copy(busy = true, error = null) }
            // runCatching also captures coroutine cancellation, which then lands in the failure
            // branch as an error message.
            val result = runCatching { authSessionManager.fetchCheckoutUrl() }
            result.onSuccess { checkoutUrl ->
                accountState.update {
                    // The checkout URL is kept in state, so it stays set until something else
                    // clears it.
                    it.copy(
                        busy = false,
                        error = null,
                        checkoutUrl = checkoutUrl,
                    )
                }
            }
            result.onFailure { error ->
                accountState.update {
                    it.copy(
                        busy = false,
                        error = error.message ?: "Could not open checkout.",
                    )
                }
            }
        }
    }

}
