/*
 * Mesh pairing actions as suspending calls that report failure through Result, plus a synchronous
 * snapshot of the surface state.
 */
package com.garlalin.agent.android.ui

interface MeshSurfaceController {
    suspend fun startPairing(): Result<MeshPairingUiState>
    suspend fun scanAndCompletePairing(useCamera: Boolean): Result<String>
    suspend fun completePairingFromQr(qrPayload: String): Result<String>
    suspend fun checkPairing(pairingId: String): Result<Boolean>
    suspend fun unpair(): Result<String>

    /**
     * Every parameter has a default, so snapshot() with no arguments requests a state with no
     * pending pairing, no messages and not busy.
     */
    fun snapshot(
        pendingPairing: MeshPairingUiState? = null,
        statusMessage: String? = null,
        errorMessage: String? = null,
        isBusy: Boolean = false,
    ): MeshSurfaceState
}
