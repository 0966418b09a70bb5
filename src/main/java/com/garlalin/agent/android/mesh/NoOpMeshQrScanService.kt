/*
 * Fails every scan with IllegalStateException, for use where no Android application context
 * exists.
 */
package com.garlalin.agent.android.mesh

class NoOpMeshQrScanService : MeshQrScanService {

    override suspend fun scan(useCamera: Boolean): String {
        error("Device Mesh QR scanning is unavailable without Android application context.")
    }
}
