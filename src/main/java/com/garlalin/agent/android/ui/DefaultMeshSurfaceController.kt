/*
 * Bridges the mesh UI to AppEnvironment: snapshot turns the current mesh state plus
 * caller-supplied UI flags into a MeshSurfaceState, while each suspend action wraps its call in
 * runCatching so a thrown exception comes back as a failed Result.
 */
package com.garlalin.agent.android.ui

import com.garlalin.agent.android.runtime.AppEnvironment

object DefaultMeshSurfaceController : MeshSurfaceController {
    /**
     * Unlike the actions below, this is not wrapped in runCatching, so an exception from
     * meshSnapshot reaches the caller directly.
     */
    override fun snapshot(
        pendingPairing: MeshPairingUiState?,
        statusMessage: String?,
        errorMessage: String?,
        isBusy: Boolean,
    ): MeshSurfaceState = AppEnvironment.meshSnapshot().toUi(
        pendingPairing = pendingPairing,
        statusMessage = statusMessage,
        errorMessage = errorMessage,
        isBusy = isBusy,
    )

    override suspend fun startPairing(): Result<MeshPairingUiState> = runCatching {
        AppEnvironment.startMeshPairing().toUi()
    }

    override suspend fun checkPairing(pairingId: String): Result<Boolean> = runCatching {
        AppEnvironment.pollMeshPairingStatus(pairingId)
    }

    override suspend fun completePairingFromQr(qrPayload: String): Result<String> = runCatching {
        AppEnvironment.completeMeshPairingFromUrl(qrPayload)
        "Pairing completed."
    }

    /**
     * If scanning throws, completion is never attempted and the scan's exception becomes the
     * failed Result.
     */
    override suspend fun scanAndCompletePairing(useCamera: Boolean): Result<String> = runCatching {
        val qrPayload = AppEnvironment.scanMeshPairingQr(useCamera)
        AppEnvironment.completeMeshPairingFromUrl(qrPayload)
        "Pairing completed."
    }

    override suspend fun unpair(): Result<String> = runCatching {
        AppEnvironment.unpairMesh()
        "Device Mesh pairing removed."
    }
}
