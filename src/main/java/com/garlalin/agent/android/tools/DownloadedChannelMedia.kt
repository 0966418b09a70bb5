/*
 * Downloaded media content paired with its file name and MIME type.
 */
package com.garlalin.agent.android.tools

data class DownloadedChannelMedia(
    val bytes: ByteArray,
    val fileName: String,
    val mimeType: String,
)
