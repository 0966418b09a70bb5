/*
 * Writes a generated barcode's bytes to a PNG in the given directory on the IO dispatcher. It
 * returns a FileAttachment with the file's name, absolute path and size on disk.
 */
package com.garlalin.agent.android.tools

import com.garlalin.agent.android.core.tool.FileAttachment
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FileBarcodeOutputStore(
    private val directory: File,
) : BarcodeOutputStore {
    override suspend fun saveGenerated(
        barcode: GeneratedBarcode,
        prefix: String,
    ): FileAttachment =
        withContext(Dispatchers.IO) {
            // mkdirs creates any missing folders. Its false result for an already existing
            // directory is ignored.
            directory.mkdirs()
            // The file name is the sanitized prefix, an underscore and the current millisecond
            // time.
            val file = File(directory, "${sanitizeBarcodeName(prefix)}_${System.currentTimeMillis()}.png")
            file.writeBytes(barcode.bytes)
            FileAttachment(file.name, file.absolutePath, file.length())
        }
}
