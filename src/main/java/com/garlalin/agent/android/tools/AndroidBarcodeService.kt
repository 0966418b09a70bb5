package com.garlalin.agent.android.tools

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.MultiFormatWriter
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Generates PNG barcodes and reads every barcode in an image file with ZXing.
 */
class AndroidBarcodeService : BarcodeService {
    override suspend fun generate(data: String, format: BarcodeKind): GeneratedBarcode = withContext(Dispatchers.Default) {
        val (width, height) = when (format) {
            BarcodeKind.QR, BarcodeKind.AZTEC -> 512 to 512
            BarcodeKind.PDF417 -> 800 to 400
            BarcodeKind.CODE128, BarcodeKind.EAN13 -> 800 to 300
        }
        val matrix = try {
            MultiFormatWriter().encode(data, format.zxingFormat(), width, height, mapOf(EncodeHintType.MARGIN to 2))
        } catch (error: Exception) {
            throw BarcodeServiceException("Failed to encode ${format.displayName}: ${error.message ?: error}")
        }
        val pixels = IntArray(matrix.width * matrix.height) { index ->
            if (matrix.get(index % matrix.width, index / matrix.width)) Color.BLACK else Color.WHITE
        }
        val bitmap = Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
        val bytes = ByteArrayOutputStream().use { output ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
            output.toByteArray()
        }
        bitmap.recycle()
        GeneratedBarcode(bytes = bytes, width = matrix.width, height = matrix.height, mimeType = "image/png")
    }

    override suspend fun scanImage(file: File): List<ScannedBarcode> = withContext(Dispatchers.Default) {
        val bytes = file.readBytes()
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            ?: throw BarcodeServiceException("Could not read image: ${file.name}")
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        bitmap.recycle()
        val hints = mapOf(DecodeHintType.TRY_HARDER to true)
        // No barcode in the image is an empty list, not an error.
        val results = try {
            GenericMultipleBarcodeReader(MultiFormatReader()).decodeMultiple(BinaryBitmap(HybridBinarizer(source)), hints)
        } catch (_: NotFoundException) {
            emptyArray()
        }
        results.map { ScannedBarcode(format = it.barcodeFormat.name, payload = it.text) }
    }

    private fun BarcodeKind.zxingFormat(): BarcodeFormat = when (this) {
        BarcodeKind.CODE128 -> BarcodeFormat.CODE_128
        BarcodeKind.QR -> BarcodeFormat.QR_CODE
        BarcodeKind.AZTEC -> BarcodeFormat.AZTEC
        BarcodeKind.PDF417 -> BarcodeFormat.PDF_417
        BarcodeKind.EAN13 -> BarcodeFormat.EAN_13
    }
}
