/*
 * Gets an image from the camera or an image picker through the capture service, decodes its
 * barcodes and returns the payload of the first one carrying the mesh pairing prefix. A cancelled
 * capture and an image with no matching code both end in an IllegalStateException raised by
 * error().
 */
package com.garlalin.agent.android.mesh

import com.garlalin.agent.android.camera.CameraCaptureService
import com.garlalin.agent.android.tools.BarcodeService
import java.io.File

class AndroidMeshQrScanService(
    private val captureService: CameraCaptureService,
    private val barcodeService: BarcodeService
) : MeshQrScanService {

    override suspend fun scan(useCamera: Boolean): String {
        val captureResult = captureService.capture(useCamera)
            ?: error(
                if (useCamera) {
                    "Camera scan was cancelled."
                } else {
                    "QR image selection was cancelled."
                }
            )

        return barcodeService.scanImage(File(captureResult.path))
            .firstOrNull { barcode ->
                barcode.payload.startsWith(MESH_PAIR_PREFIX, ignoreCase = true)
            }
            ?.payload
            ?: error("No Spectrion Device Mesh QR code was found in the selected image.")
    }

    private companion object {
        const val MESH_PAIR_PREFIX = "spectrion://mesh/pair"
    }
}
