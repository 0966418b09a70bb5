package com.garlalin.agent.android.tools

/**
 * A rendered barcode or QR code image.
 *
 * @property bytes Encoded image file bytes.
 * @property width Width of the image in pixels.
 * @property height Height of the image in pixels.
 * @property mimeType MIME type of [bytes].
 */
data class GeneratedBarcode(
    val bytes: ByteArray,
    val width: Int,
    val height: Int,
    val mimeType: String = "image/png",
)
