/*
 * Declares suspending PDF operations on files: reading text and metadata, merging several files,
 * and creating one from text.
 */
package com.garlalin.agent.android.tools

import java.io.File

interface PdfService {
    suspend fun extractText(file: File): String
    suspend fun info(file: File): PdfMetadata
    suspend fun merge(inputs: List<File>, outputFile: File): Int
    suspend fun create(text: String, title: String, outputFile: File)
}
