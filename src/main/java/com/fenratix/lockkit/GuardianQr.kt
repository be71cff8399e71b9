/*
 * Encodes the text as a QR bit matrix with ZXing, then copies each module into an ARGB bitmap,
 * black for set and white for clear.
 */
package com.fenratix.lockkit

import android.graphics.Bitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/** Render a string as a QR code bitmap. ZXing does the actual encoding. */
fun qrBitmap(text: String, size: Int = 480): Bitmap {
    val hints = mapOf(EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M, EncodeHintType.MARGIN to 1)
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints)
    val w = matrix.width; val h = matrix.height
    // Row-major fill: index i maps to column i % w and row i / w, so the pixel array lines up with
    // what createBitmap expects.
    val pixels = IntArray(w * h) { i -> if (matrix[i % w, i / w]) 0xFF000000.toInt() else 0xFFFFFFFF.toInt() }
    return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888)
}
