/*
 * Finds a login QR code in raw ARGB pixels by trying the image and its inverse under two
 * binarizers, returning the first single distinct non-blank text or null.
 */
package com.obrivex.android.ui

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.GlobalHistogramBinarizer
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.qrcode.QRCodeMultiReader

internal fun decodeLoginQrPixels(width: Int, height: Int, pixels: IntArray): String? {
    // Checked in Long so width times height cannot overflow Int; a 3 by 2 image must supply
    // exactly 6 pixels.
    require(width > 0 && height > 0 && width.toLong() * height == pixels.size.toLong())
    val source = RGBLuminanceSource(width, height, pixels)
    val hints = mapOf(
        DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
        DecodeHintType.TRY_HARDER to true,
        DecodeHintType.CHARACTER_SET to "UTF-8"
    )
    // Up to four passes, original then inverted, each with hybrid then global-histogram
    // binarization; a ReaderException moves on to the next pass.
    listOf(source, source.invert()).forEach { candidate ->
        listOf(HybridBinarizer(candidate), GlobalHistogramBinarizer(candidate)).forEach { binarizer ->
            try {
                val result = QRCodeMultiReader()
                    .decodeMultiple(BinaryBitmap(binarizer), hints)
                    .map { it.text }
                    .filter(String::isNotBlank)
                    .distinct()
                // Identical reads collapse in distinct, so only different texts count as several
                // codes, and that throws at once without trying later passes.
                if (result.size > 1) throw IllegalArgumentException("图片中有多个二维码，请选择只包含一个二维码的图片")
                if (result.size == 1) return result.single()
            } catch (_: ReaderException) {
            }
        }
    }
    return null
}
