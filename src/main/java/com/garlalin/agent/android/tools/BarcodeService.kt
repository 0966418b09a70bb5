/*
 * Encodes text as a barcode of a chosen kind, and scans image files for barcodes.
 */
package com.garlalin.agent.android.tools

import java.io.File

interface BarcodeService {
    suspend fun generate(data: String, format: BarcodeKind): GeneratedBarcode
    suspend fun scanImage(file: File): List<ScannedBarcode>
}
