/*
 * Saves a generated barcode, using a caller-supplied prefix, and returns it as a file attachment.
 */
package com.garlalin.agent.android.tools

import com.garlalin.agent.android.core.tool.FileAttachment

interface BarcodeOutputStore {
    suspend fun saveGenerated(
        barcode: GeneratedBarcode,
        prefix: String,
    ): FileAttachment
}
