/*
 * Turns a CameraX YUV_420_888 frame into tightly packed luminance bytes and asks ZXing for a QR
 * code. decode checks the frame, extractLumaBytes copies the Y plane, and decodeLuma runs the
 * binarizer and reader. Wrong formats, empty sizes, failed decodes or text without the pairing
 * prefix all give null.
 */
package com.garlalin.agent.android.mesh

import android.graphics.ImageFormat
import androidx.camera.core.ImageProxy
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer

/** Decodes ZXing QR codes from Android camera frames. */
object MeshQrFrameDecoder {
    private val decodeHints: Map<DecodeHintType, Any> = mapOf(
        DecodeHintType.TRY_HARDER to true,
        DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
    )

    fun decode(image: ImageProxy): String? {
        if (image.format != ImageFormat.YUV_420_888) return null
        image.planes.firstOrNull() ?: return null
        val luma = extractLumaBytes(image)
        // extractLumaBytes packs the rows tightly, so the stride equals the width.
        return decodeLuma(
            luma = luma,
            width = image.width,
            height = image.height,
            rowStride = image.width,
        )
    }

    internal fun decodeLuma(
        luma: ByteArray,
        width: Int,
        height: Int,
        rowStride: Int = width,
    ): String? {
        if (width <= 0 || height <= 0) return null
        val source = PlanarYUVLuminanceSource(
            luma,
            rowStride,
            height,
            0,
            0,
            width,
            height,
            false,
        )
        val bitmap = BinaryBitmap(HybridBinarizer(source))
        val reader = MultiFormatReader().apply { setHints(decodeHints) }
        // A failed decode throws inside runCatching and becomes null.
        return runCatching { reader.decode(bitmap, decodeHints).text }
            .getOrNull()
            ?.takeIf { it.startsWith("spectrion://mesh/pair", ignoreCase = true) }
    }

    private fun extractLumaBytes(image: ImageProxy): ByteArray {
        val plane = image.planes.first()
        val width = image.width
        val height = image.height
        val rowStride = plane.rowStride
        // The duplicate has its own position, so rewinding and reading it leaves the plane
        // buffer's position alone.
        val raw = plane.buffer.duplicate().apply { rewind() }
        val frame = ByteArray(raw.remaining())
        raw.get(frame)
        if (rowStride == width) {
            // If the buffer is shorter than width times height, copyOf pads it with zeros.
            return if (frame.size == width * height) frame else frame.copyOf(width * height)
        }

        // Padded rows are repacked. With width 640 and stride 704, row 2 is read from offset 1408
        // and written at offset 1280.
        val packed = ByteArray(width * height)
        repeat(height) { row ->
            val src = row * rowStride
            val dst = row * width
            System.arraycopy(frame, src, packed, dst, width)
        }
        return packed
    }
}
