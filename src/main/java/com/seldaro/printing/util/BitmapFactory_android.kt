/*
 * Copies a row-major ARGB pixel array, which must hold exactly width*height entries, into a new
 * ARGB_8888 native bitmap.
 */
package com.seldaro.printing.util

public fun bitmapFromArgbPixels(width: Int, height: Int, pixels: IntArray): Bitmap {
    require(pixels.size == width * height) { "pixel buffer ${pixels.size} != ${width * height}" }
    val b = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888)
    // Stride equals width because the input rows have no padding.
    b.setPixels(pixels, 0, width, 0, 0, width, height)
    return Bitmap(b)
}
