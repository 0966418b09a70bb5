/*
 * Holds one file's name, path and size as an attachment.
 */
package com.garlalin.agent.android.core.tool

data class FileAttachment(
    val name: String,
    val path: String,
    val size: Long
)
