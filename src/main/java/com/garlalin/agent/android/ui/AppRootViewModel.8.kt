package com.garlalin.agent.android.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garlalin.agent.android.runtime.AppEnvironment
import com.garlalin.agent.android.state.AndroidChannelType
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// Chat and channel actions set the loading state, run the channel controller and
// publish the outcome.
class AppRootViewModel : ViewModel() {
    /**
     * Every action below follows the same order: set loading and clear the old error, call the
     * controller with the current snapshot, then replace the state on success or merge in an error
     * on failure, with a fixed message when the exception has none.
     */
    private val chromeState: MutableStateFlow<AppChromeState>

    private val channelState: MutableStateFlow<ChannelSurfaceState>

    private val channelController: ChannelSurfaceController

    fun openChannelChat(chatId: String) {
        viewModelScope.launch {
            channelState.update { it.copy(isLoading = true, errorMessage = null) }
            // The controller gets the snapshot taken after the loading flag is set, so the state
            // it returns still has isLoading = true and must be cleared here before publishing.
            channelController.openChat(chatId, channelState.value).fold(
                onSuccess = { updated ->
                    val synced = updated.copy(isLoading = false)
                    channelState.value = synced
                    syncChannelConversation(synced)?.let { conversation ->
                        chromeState.update {
                            it.copy(
                                activeDestination = RootDestination.CHAT,
                                selectedConversationId = conversation.id,
                            )
                        }
                        // Widgets refresh after the chrome update, so they read the newly selected
                        // conversation.
                        AppEnvironment.refreshWidgets()
                    }
                },
                onFailure = { error ->
                    channelState.update {
                        it.copy(
                            isLoading = false,
                            errorMessage = error.message ?: "Could not load chat messages.",
                        )
                    }
                },
            )
        }
    }

    fun markChannelChatRead(chatId: String) {
        viewModelScope.launch {
            channelState.update { it.copy(isLoading = true, errorMessage = null) }
            // Unlike opening a chat, marking read neither changes navigation nor refreshes
            // widgets; only the channel state is republished.
            channelController.markRead(chatId, channelState.value).fold(
                onSuccess = { updated ->
                    channelState.value = updated.copy(isLoading = false)
                },
                onFailure = { error ->
                    channelState.update {
                        it.copy(
                            isLoading = false,
                            errorMessage = error.message ?: "Could not mark chat as read.",
                        )
                    }
                },
            )
        }
    }

    fun connectChannel(
        type: AndroidChannelType,
        name: String,
        credentials: Map<String, String>,
    ) {
        viewModelScope.launch {
            channelState.update { it.copy(isLoading = true, statusMessage = null, errorMessage = null) }
            // Credentials go to the controller as given, with no checks here; an empty map is
            // passed through unchanged.
            channelController.connectChannel(type, name, credentials, channelState.value).fold(
                onSuccess = { updated ->
                    channelState.value = updated.copy(isLoading = false)
                    refreshDashboard()
                },
                onFailure = { error ->
                    channelState.update {
                        // update rather than assignment keeps any changes made to the state while
                        // the call was running, and only clears loading and sets the error.
                        it.copy(
                            isLoading = false,
                            errorMessage = error.message ?: "Could not connect channel.",
                        )
                    }
                },
            )
        }
    }

    fun disconnectChannel(channelId: String) {
        viewModelScope.launch {
            channelState.update { it.copy(isLoading = true, errorMessage = null) }
            channelController.disconnectChannel(channelId, channelState.value).fold(
                onSuccess = { updated ->
                    channelState.value = updated.copy(isLoading = false)
                    refreshDashboard()
                },
                onFailure = { error ->
                    channelState.update {
                        it.copy(
                            isLoading = false,
                            errorMessage = error.message ?: "Could not remove channel.",
                        )
                    }
                },
            )
        }
    }

    fun setChannelEnabled(channelId: String, enabled: Boolean) {
        viewModelScope.launch {
            channelState.update { it.copy(isLoading = true, errorMessage = null) }
            channelController.setChannelEnabled(channelId, enabled, channelState.value).fold(
                onSuccess = { updated ->
                    channelState.value = updated.copy(isLoading = false)
                    refreshDashboard()
                },
                onFailure = { error ->
                    channelState.update {
                        it.copy(
                            isLoading = false,
                            errorMessage = error.message ?: "Could not update channel state.",
                        )
                    }
                },
            )
        }
    }
}
