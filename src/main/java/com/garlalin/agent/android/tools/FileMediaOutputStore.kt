/*
 * Saves each generated image to its own file in the directory on the IO dispatcher. It returns one
 * FileAttachment per image, in input order.
 */
package com.garlalin.agent.android.tools

import com.garlalin.agent.android.core.tool.FileAttachment
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FileMediaOutputStore(
    private val directory: File,
) : MediaOutputStore {
    override suspend fun saveGenerated(
        images: List<GeneratedImage>,
        prefix: String,
    ): List<FileAttachment> =
        withContext(Dispatchers.IO) {
            directory.mkdirs()
            images.mapIndexed { index, image ->
                val extension = extensionForMimeType(image.mimeType)
                val file = File(
                    directory,
                    "${sanitizeMediaName(prefix)}_${System.currentTimeMillis()}_${index + 1}.$extension",
                )
                file.writeBytes(image.bytes)
                FileAttachment(file.name, file.absolutePath, file.length())
            }
        }
}
