package com.garlalin.agent.android.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garlalin.agent.android.core.config.AgentConfig
import com.garlalin.agent.android.state.AppSettingsSnapshot
import com.garlalin.agent.android.state.AppSettingsStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Holds the settings, marketplace and mesh screen state. The lateinit fields must be assigned
 * before any public method runs, or access throws UninitializedPropertyAccessException.
 */
class AppRootViewModel : ViewModel() {
    private lateinit var settingsStore: AppSettingsStore
    private lateinit var dashboardController: SettingsDashboardController
    private lateinit var meshController: MeshSurfaceController
    private lateinit var storeController: StoreSurfaceController
    private lateinit var storeState: MutableStateFlow<StoreSurfaceState>
    private lateinit var meshState: MutableStateFlow<MeshSurfaceState>

    fun toggleIntermediateSteps() {
        settingsStore.update { snapshot ->
            snapshot.copy(
                agentConfig = snapshot.agentConfig.copy(
                    showIntermediateSteps = !snapshot.agentConfig.showIntermediateSteps,
                ),
            )
        }
    }

    fun setToolEnabled(name: String, enabled: Boolean) {
        // Refreshes only when the controller reports a change, so a no-op toggle causes no redraw.
        if (dashboardController.setToolEnabled(name, enabled)) {
            refreshDashboard()
        }
    }

    fun setSkillEnabled(name: String, enabled: Boolean) {
        if (dashboardController.setSkillEnabled(name, enabled)) {
            refreshDashboard()
            // Skills also change conversation settings, so they need this second refresh, which
            // tools do not.
            refreshConversationSettings()
        }
    }

    fun searchStore(query: String, type: String) {
        viewModelScope.launch {
            storeState.update {
                // Clears old messages and marks the search busy before the call, so stale results
                // text is not shown while searching.
                it.copy(query = query, type = type, isSearching = true, statusMessage = null, errorMessage = null)
            }
            storeController.search(query = query, type = type)
                .onSuccess { results ->
                    storeState.update {
                        it.copy(
                            isSearching = false,
                            results = results,
                            statusMessage = if (results.isEmpty() && query.isNotBlank()) {
                                "No marketplace results for '$query'."
                            } else {
                                null
                            },
                            errorMessage = null,
                        )
                    }
                }
                .onFailure { error ->
                    storeState.update {
                        it.copy(
                            isSearching = false,
                            errorMessage = error.message ?: "Marketplace search failed.",
                        )
                    }
                }
        }
    }

    fun installStoreItem(request: MarketplaceInstallRequest) {
        viewModelScope.launch {
            storeState.update {
                it.copy(installingItemId = request.item.id, statusMessage = null, errorMessage = null)
            }
            storeController.install(request)
                .onSuccess { statusMessage ->
                    refreshDashboard()
                    refreshConversationSettings()
                    // Runs last, after the dashboard and conversation settings refresh, and
                    // receives the controller's status message. installingItemId is cleared here
                    // only on failure.
                    refreshStoreInstalledState(statusMessage)
                }
                .onFailure { error ->
                    storeState.update {
                        it.copy(
                            installingItemId = null,
                            errorMessage = error.message ?: "Marketplace install failed.",
                        )
                    }
                }
        }
    }

    fun uninstallStoreItem(item: MarketplaceUiItem) {
        // Unlike install, this calls the controller directly without a coroutine, and it never
        // sets or clears installingItemId.
        storeController.uninstall(item)
            .onSuccess { statusMessage ->
                refreshDashboard()
                refreshConversationSettings()
                refreshStoreInstalledState(statusMessage)
            }
            .onFailure { error ->
                storeState.update {
                    it.copy(errorMessage = error.message ?: "Marketplace uninstall failed.")
                }
            }
    }

    fun refreshMeshSurface() {
        // Reads the current state first so a refresh keeps the pending pairing and messages and
        // only clears the busy flag.
        val current = meshState.value
        meshState.value = meshController.snapshot(
            pendingPairing = current.pendingPairing,
            statusMessage = current.statusMessage,
            errorMessage = current.errorMessage,
            isBusy = false,
        )
    }

    fun startMeshPairing() {
        viewModelScope.launch {
            // Each snapshot call starts from defaults, so any earlier pending pairing and messages
            // are dropped when a new pairing starts.
            meshState.value = meshController.snapshot(isBusy = true)
            meshController.startPairing()
                .onSuccess { pairing ->
                    meshState.value = meshController.snapshot(
                        pendingPairing = pairing,
                        statusMessage = "Pairing started. Scan the QR on the other device.",
                    )
                }
                .onFailure { error ->
                    meshState.value = meshController.snapshot(
                        errorMessage = error.message ?: "Could not start mesh pairing.",
                    )
                }
            // Runs after either outcome, so the dashboard reflects the mesh state whether pairing
            // started or failed.
            refreshDashboard()
        }
    }

    fun checkMeshPairing() {
        // Without a pending pairing there is no id to check, so this returns silently and leaves
        // the state unchanged.
        val pending = meshState.value.pendingPairing ?: return
        viewModelScope.launch {
            // Keeps the pending pairing while busy, so a failed or unfinished check can still
            // retry with the same pairing id.
            meshState.value = meshController.snapshot(pendingPairing = pending, isBusy = true)
            meshController.checkPairing(pending.pairingId)
                .onSuccess { completed ->
                    meshState.value = if (completed) {
                        // A completed pairing rebuilds the snapshot without pendingPairing, which
                        // clears it, so a later check returns early.
                        meshController.snapshot(statusMessage = "Pairing completed.")
                    } else {
                        meshController.snapshot(
                            pendingPairing = pending,
                            statusMessage = "Still waiting for the other device to finish pairing.",
                        )
                    }
                }
                .onFailure { error ->
                    meshState.value = meshController.snapshot(
                        pendingPairing = pending,
                        errorMessage = error.message ?: "Could not refresh mesh pairing status.",
                    )
                }
            refreshDashboard()
        }
    }

    fun completeMeshPairingFromQr(qrPayload: String) {
        // Trimmed first so a payload of only whitespace counts as blank and is rejected without a
        // controller call.
        val payload = qrPayload.trim()
        if (payload.isBlank()) {
            meshState.value = meshController.snapshot(
                errorMessage = "Paste or scan a mesh pairing QR payload first.",
            )
            return
        }
        viewModelScope.launch {
            meshState.value = meshController.snapshot(isBusy = true)
            meshController.completePairingFromQr(payload)
                .onSuccess { statusMessage ->
                    meshState.value = meshController.snapshot(statusMessage = statusMessage)
                }
                .onFailure { error ->
                    meshState.value = meshController.snapshot(
                        errorMessage = error.message ?: "Could not complete mesh pairing from QR code.",
                    )
                }
            refreshDashboard()
        }
    }
}
