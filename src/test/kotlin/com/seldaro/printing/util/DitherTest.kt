/*
 * Checks Floyd–Steinberg dithering on ARGB bitmaps.
 */
package com.seldaro.printing.util

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DitherTest {

    @Test
    fun darkPixelsInkAndPackMsbFirstIntoPaddedRows() {
        val row = IntArray(10) { if (it == 0 || it == 9) 0xFF000000.toInt() else 0xFFFFFFFF.toInt() }

        // Ten pixels pack into 2 bytes per row: pixel 0 sets 0x80 of byte 0 and pixel 9 sets 0x40
        // of byte 1.
        assertEquals(DitherOutput(2, 1, byteArrayOf(0x80.toByte(), 0x40)), Dither.floydSteinberg(bitmapFromArgbPixels(10, 1, row)))
    }

    @Test
    fun midGreyDiffusesErrorIntoHalfTheDots() {
        val grey = IntArray(64) { 0xFF808080.toInt() }

        val out = Dither.floydSteinberg(bitmapFromArgbPixels(8, 8, grey))

        assertEquals(32, out.bytes.sumOf { Integer.bitCount(it.toInt() and 0xFF) })
    }
}
