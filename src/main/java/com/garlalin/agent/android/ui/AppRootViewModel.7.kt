package com.garlalin.agent.android.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Only connectionGateway is required. Every other dependency defaults to a noop or to null, so the
 * view model can be built with just a gateway.
 */
class AppRootViewModel(
    connectionGateway: BleConnectionGateway,
    private val settingsStore: AgentSettingsStore? = null,
    private val nodeIdentityStore: NodeIdentityStore? = null,
    private val configCenterClient: ConfigCenterClient = ConfigCenterClient.noop(),
    private val transportHealthFlow: StateFlow<MeshTransportHealth> = MutableStateFlow(
        MeshTransportHealth(AgentRuntimeKind.ACP, "unknown"),
    ),
    private val cloudBackupStore: CloudBackupStore = CloudBackupStore.noop(),
    tailscaleController: TailscaleController = TailscaleController.noop(),
    private val qrPairingScanner: QrPairingScanner = QrPairingScanner.noop(),
    private val secureNodeIdentityGenerator: SecureNodeIdentityGenerator = SecureNodeIdentityGenerator.noop(),
    private val publicIpResolver: PublicIpResolver = PublicIpResolver.noop(),
    private val meshBleBridgeController: MeshBleBridgeController = MeshBleBridgeController.noop(),
    agentRuntimeHost: AgentRuntimeHost = ACPAgentRuntimeHost.noop(),
    private val meshLifecycleLogStore: MeshLifecycleLogStore = MeshLifecycleLogStore.noop(),
) : ViewModel() {
    /**
     * The mesh controller keeps its own state, and the view model only publishes snapshots of it
     * through meshState.
     */
    private val meshController = MeshSurfaceController(
        settingsStore = settingsStore,
        qrPairingScanner = qrPairingScanner,
    )
    private val channelController = ChannelSurfaceController(transportHealthFlow)
    private val meshState = MutableStateFlow(MeshSurfaceState())
    private val channelState = MutableStateFlow(ChannelSurfaceState())

    fun scanMeshPairingQr(useCamera: Boolean) {
        viewModelScope.launch {
            // The busy snapshot is published before suspending, so the UI can block repeat taps
            // while pairing runs. Each later snapshot replaces the whole mesh state rather than
            // merging into it.
            meshState.value = meshController.snapshot(isBusy = true)
            meshController.scanAndCompletePairing(useCamera = useCamera)
                .onSuccess { message -> meshState.value = meshController.snapshot(infoMessage = message) }
                .onFailure { error ->
                    meshState.value = meshController.snapshot(
                        errorMessage = error.message ?: "Could not scan mesh pairing QR code.",
                    )
                }
            // This runs after both success and failure, so the dashboard reflects whatever pairing
            // state the controller ended in.
            refreshDashboard()
        }
    }

    fun unpairMesh() {
        viewModelScope.launch {
            meshState.value = meshController.snapshot(isBusy = true)
            meshController.unpair()
                .onSuccess { message -> meshState.value = meshController.snapshot(infoMessage = message) }
                .onFailure { error ->
                    meshState.value = meshController.snapshot(
                        errorMessage = error.message ?: "Could not unpair Device Mesh.",
                    )
                }
            // The dashboard is refreshed even when unpairing fails, because part of the state may
            // already have changed.
            refreshDashboard()
        }
    }

    fun refreshChannels() {
        viewModelScope.launch {
            // Clearing both messages before the call keeps an earlier error or notice from showing
            // while the new load runs.
            channelState.update {
                it.copy(
                    isBusy = true,
                    errorMessage = null,
                    infoMessage = null,
                )
            }
            // A thrown error and a failed result are both handled as one failure.
            runCatching { channelController.refresh(channelState.value) }
                .getOrElse { Result.failure(it) }
                .onSuccess { channelState.value = it }
                .onFailure { error ->
                    channelState.update {
                        // Copying the current state keeps the channels already loaded. Only the
                        // busy flag and the error change, so a failed refresh does not empty the
                        // list.
                        it.copy(
                            isBusy = false,
                            errorMessage = error.message ?: "Could not load channels.",
                        )
                    }
                }
        }
    }

    fun openTelegramRelayChats() {
        viewModelScope.launch {
            channelState.update {
                it.copy(
                    isBusy = true,
                    errorMessage = null,
                    infoMessage = null,
                )
            }
            // The busy state with cleared messages is written first, so the controller receives
            // that state as its input. On success, isBusy is forced back to false whatever the
            // controller returned.
            channelController.openTelegramRelay(channelState.value)
                .onSuccess { state -> channelState.value = state.copy(isBusy = false) }
                .onFailure { error ->
                    channelState.update {
                        it.copy(
                            isBusy = false,
                            errorMessage = error.message ?: "Could not load Telegram relay chats.",
                        )
                    }
                }
        }
    }

    fun openConfiguredChannel(channelId: String) {
        viewModelScope.launch {
            channelState.update {
                it.copy(
                    isBusy = true,
                    errorMessage = null,
                    infoMessage = null,
                )
            }
            // Same order as the Telegram relay path. The channelId is passed through as given,
            // with no check here.
            channelController.openConfiguredChannel(channelId, channelState.value)
                .onSuccess { state -> channelState.value = state.copy(isBusy = false) }
                .onFailure { error ->
                    channelState.update {
                        it.copy(
                            isBusy = false,
                            errorMessage = error.message ?: "Could not load configured channel chats.",
                        )
                    }
                }
        }
    }
}
