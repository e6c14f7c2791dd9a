package com.seldaro.printing.protocol.barcode

import com.seldaro.printing.util.Bitmap
import com.seldaro.printing.util.bitmapFromArgbPixels

/**
 * Builds a printable black-on-white [Bitmap] from raw barcode module sequences.
 */
internal object BarcodeBitmap {

    /**
     * Opaque black in ARGB; the sign bit is set, so the literal is converted with toInt().
     */
    private const val BLACK = 0xFF000000.toInt()
    /**
     * -1 is 0xFFFFFFFF, which is opaque white in ARGB.
     */
    private const val WHITE = -1

    /**
     * @param barWidths alternating black (even index) / white (odd index) widths, in
     *   module units, for a Code 128 symbol.
     * @param moduleWidthPx how many pixels each module occupies.
     * @param heightPx total symbol height in pixels.
     */
    fun fromCode128(
        barWidths: IntArray,
        moduleWidthPx: Int = 2,
        heightPx: Int = 80,
    ): Bitmap {
        require(moduleWidthPx >= 1)
        require(heightPx >= 1)
        if (barWidths.isEmpty()) {
            // Return a blank 1-px wide bitmap.
            return bitmapFromArgbPixels(1, heightPx, IntArray(heightPx) { WHITE })
        }

        // Each module becomes moduleWidthPx columns, so widths [2, 1, 3] at 2 px give 12 px.
        val width = barWidths.sum() * moduleWidthPx
        val pixels = IntArray(width * heightPx) { WHITE }

        var startPx = 0
        // Colour follows index parity, so even entries are bars and odd entries are spaces.
        var isBar = true // first module is always a bar
        for (barWidth in barWidths) {
            val widthPx = barWidth * moduleWidthPx
            if (isBar) {
                fillBlackColumn(pixels, width, heightPx, startPx, widthPx)
            }
            // Spaces still advance the cursor and stay white from the initial fill.
            startPx += widthPx
            isBar = !isBar
        }
        return bitmapFromArgbPixels(width, heightPx, pixels)
    }

    /** EAN-13: plain 1-bit pattern (black = 1, white = 0), drawn at uniform module width. */
    fun fromEan13(
        modules: IntArray,
        moduleWidthPx: Int = 2,
        heightPx: Int = 80,
    ): Bitmap {
        require(moduleWidthPx >= 1)
        require(heightPx >= 1)
        if (modules.isEmpty()) {
            return bitmapFromArgbPixels(1, heightPx, IntArray(heightPx) { WHITE })
        }
        val width = modules.size * moduleWidthPx
        val pixels = IntArray(width * heightPx) { WHITE }
        // Only a value of exactly 1 paints black; any other value leaves the column white.
        modules.forEachIndexed { index, bit ->
            if (bit == 1) fillBlackColumn(pixels, width, heightPx, index * moduleWidthPx, moduleWidthPx)
        }
        return bitmapFromArgbPixels(width, heightPx, pixels)
    }

    /** Paints a full-height black column of [colWidthPx] pixels starting at [xStart] (row-major pixels). */
    private fun fillBlackColumn(pixels: IntArray, width: Int, heightPx: Int, xStart: Int, colWidthPx: Int) {
        for (y in 0 until heightPx) {
            for (x in 0 until colWidthPx) {
                // Pixels are row-major, so row y starts at y * width.
                pixels[y * width + (xStart + x)] = BLACK
            }
        }
    }
}
