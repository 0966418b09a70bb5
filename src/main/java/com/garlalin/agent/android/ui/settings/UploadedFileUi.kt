/*
 * Display row for one uploaded file or folder, with size and time already formatted as text.
 */
package com.garlalin.agent.android.ui.settings

data class UploadedFileUi(
    val name: String,
    val path: String,
    val sizeFormatted: String,
    val createdAt: String,
    val isDirectory: Boolean,
)
