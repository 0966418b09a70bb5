package com.garlalin.agent.android.tools

/**
 * A generated image. [bytes] holds the encoded image file contents.
 *
 * @property bytes Encoded image file bytes.
 * @property mimeType MIME type of [bytes] (e.g. `image/png`).
 */
data class GeneratedImage(
    val bytes: ByteArray,
    val mimeType: String,
)
