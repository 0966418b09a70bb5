package com.garlalin.agent.android.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Every Telegram user-auth step follows the same pattern: set isLoading and clear errors, call the
 * controller with the current state, then clear isLoading on either outcome.
 */
class AppRootViewModel : ViewModel() {
    private val channelController: ChannelSurfaceController = AppServices.channelSurfaceController
    /**
     * Initial state comes from the controller's default(), not from the channelController field,
     * though both read AppServices.channelSurfaceController.
     */
    private val channelState = kotlinx.coroutines.flow.MutableStateFlow(AppServices.channelSurfaceController.default())

    fun startTelegramUserQrAuth() {
        // Calls are not serialized; two taps launch two coroutines whose results land in
        // completion order.
        viewModelScope.launch {
            channelState.update { it.copy(isLoading = true, statusMessage = null, errorMessage = null) }
            // Reads channelState.value only after the loading flag is set, so the controller sees
            // that flag; the returned state then replaces the whole value rather than merging.
            channelController.startTelegramUserQrAuth(channelState.value)
                .onSuccess { channelState.value = it.copy(isLoading = false) }
                .onFailure { err ->
                    channelState.update {
                        it.copy(
                            isLoading = false,
                            errorMessage = err.message ?: "Could not start Telegram QR auth.",
                        )
                    }
                }
        }
    }

    fun checkTelegramUserQrAuth() {
        viewModelScope.launch {
            // statusMessage is kept here, unlike the start calls, so a pending QR or code prompt
            // stays visible while checking.
            channelState.update { it.copy(isLoading = true, errorMessage = null) }
            channelController.checkTelegramUserQrAuth(channelState.value)
                .onSuccess { channelState.value = it.copy(isLoading = false) }
                .onFailure { err ->
                    channelState.update {
                        it.copy(
                            isLoading = false,
                            errorMessage = err.message ?: "Could not refresh Telegram QR status.",
                        )
                    }
                }
        }
    }

    fun startTelegramUserPhoneAuth(phone: String) {
        viewModelScope.launch {
            channelState.update { it.copy(isLoading = true, statusMessage = null, errorMessage = null) }
            channelController.startTelegramUserPhoneAuth(
                phoneRaw = phone,
                currentState = channelState.value,
            )
                .onSuccess { channelState.value = it.copy(isLoading = false) }
                .onFailure { err ->
                    channelState.update {
                        it.copy(
                            isLoading = false,
                            errorMessage = err.message ?: "Could not start Telegram phone auth.",
                        )
                    }
                }
        }
    }

    fun submitTelegramUserCode(code: String) {
        viewModelScope.launch {
            channelState.update { it.copy(isLoading = true, errorMessage = null) }
            channelController.submitTelegramUserCode(
                codeRaw = code,
                currentState = channelState.value,
            )
                .onSuccess { channelState.value = it.copy(isLoading = false) }
                .onFailure { err ->
                    channelState.update {
                        it.copy(
                            isLoading = false,
                            errorMessage = err.message ?: "Could not verify Telegram code.",
                        )
                    }
                }
        }
    }

    fun submitTelegramUserPassword(password: String) {
        viewModelScope.launch {
            channelState.update { it.copy(isLoading = true, errorMessage = null) }
            channelController.submitTelegramUserPassword(
                passwordRaw = password,
                currentState = channelState.value,
            )
                .onSuccess { channelState.value = it.copy(isLoading = false) }
                .onFailure { err ->
                    channelState.update {
                        it.copy(
                            isLoading = false,
                            errorMessage = err.message ?: "Could not submit Telegram 2FA password.",
                        )
                    }
                }
        }
    }

}
