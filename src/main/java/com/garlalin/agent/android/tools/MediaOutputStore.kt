/*
 * Persists generated images as file attachments and video bytes as a file.
 */
package com.garlalin.agent.android.tools

import com.garlalin.agent.android.core.tool.FileAttachment
import java.io.File

interface MediaOutputStore {
    suspend fun saveGenerated(images: List<GeneratedImage>, prefix: String): List<FileAttachment>
    /**
     * By default nothing is written; the given filename is only wrapped in a File.
     */
    suspend fun saveVideo(data: ByteArray, filename: String): File = File(filename)
}
