/*
 * Tests QRCodeAnalyzer on raw luminance buffers. frame renders a QR code with ZXing's QRCodeWriter
 * into a row-major Y plane, and the analyzer must read it back with both reader ids. A frame with
 * no code must give null.
 */
package com.king.zxing.analyze

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QRCodeAnalyzerTest {

    /** A luminance (Y) plane of [size] x [size] holding a QR code of [text], dark modules 0. */
    private fun frame(text: String, size: Int): ByteArray {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
        // The index it is row-major, so x = it % size and y = it / size; with size 200, index 401
        // reads module (1, 2). Set bits become 0 and clear bits 255, which gives dark modules on a
        // light ground.
        return ByteArray(size * size) { if (matrix[it % size, it / size]) 0 else 255.toByte() }
    }

    @Test
    fun decodesAQrCodeFromAFrameForBothReaders() {
        val data = frame("hello 12", 200)
        for (classId in 0..1) {
            val result = QRCodeAnalyzer(classId).analyze(data, 200, 200, 0, 0, 200, 200)
            assertEquals("hello 12", result.text)
            assertEquals(BarcodeFormat.QR_CODE, result.barcodeFormat)
        }
    }

    @Test
    fun blankFrameGivesNull() {
        // Every byte holds the same gray, so there is no finder pattern to locate.
        val data = ByteArray(160 * 120) { 200.toByte() }
        assertNull(QRCodeAnalyzer(1).analyze(data, 160, 120, 0, 0, 160, 120))
    }
}
