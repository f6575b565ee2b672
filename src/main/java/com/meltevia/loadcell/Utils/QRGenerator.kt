package com.meltevia.loadcell.Utils

import android.graphics.Bitmap
import android.graphics.Color

import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException

/**
 * Draws text (such as a upi:// link) as a black-on-white QR code bitmap.
 */
object QRGenerator {

    private const val SIZE = 500

    /**
     * Returns null when the text does not fit in a QR code.
     */
    fun encodeAsBitmap(text: String): Bitmap? {
        val matrix = try {
            MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, SIZE, SIZE)
        } catch (e: WriterException) {
            e.printStackTrace()
            return null
        }
        val pixels = IntArray(matrix.width * matrix.height) { if (matrix.get(it % matrix.width, it / matrix.width)) Color.BLACK else Color.WHITE }
        return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
    }
}
