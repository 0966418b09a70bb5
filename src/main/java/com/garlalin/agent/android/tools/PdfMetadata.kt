/*
 * Describes one PDF file; only the page count and file size must be given.
 */
package com.garlalin.agent.android.tools

data class PdfMetadata(
    val pageCount: Int,
    val fileSizeBytes: Long,
    val title: String? = null,
    val author: String? = null,
    val subject: String? = null,
    val creator: String? = null,
    val createdAt: Long? = null,
    val modifiedAt: Long? = null,
    val pageWidthPoints: Int? = null,
    val pageHeightPoints: Int? = null,
    val encrypted: Boolean = false,
)
