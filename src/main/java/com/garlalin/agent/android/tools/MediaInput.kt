/*
 * Holds raw media bytes with their MIME type; data-class equality compares the array reference,
 * not its contents.
 */
package com.garlalin.agent.android.tools

data class MediaInput(
    val bytes: ByteArray,
    val mimeType: String
)
