package com.garlalin.agent.android.mesh

/** Scans the mesh pairing QR code and returns its raw payload. */
interface MeshQrScanService {
    /**
     * Returns null when no payload was obtained.
     */
    suspend fun scan(useCamera: Boolean): String?
}
