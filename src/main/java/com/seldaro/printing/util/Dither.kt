/*
 * Turns a Bitmap into a packed 1-bit raster by Floyd–Steinberg error diffusion: each pixel becomes
 * a luminance float, pixels are thresholded in row-major order, each rounding error is pushed to
 * unvisited neighbours, and black pixels set bits in the output.
 */
package com.seldaro.printing.util

public object Dither {

    public fun floydSteinberg(bitmap: Bitmap, threshold: Int = 128): DitherOutput {
        val w = bitmap.width
        val h = bitmap.height
        // Rounds up, so a 10-pixel row takes 2 bytes and its last 6 bits stay zero.
        val widthBytes = (w + 7) / 8
        val lum = FloatArray(w * h) { idx ->
            val x = idx % w
            val y = idx / w
            rgbToLuminance(bitmap.getPixel(x, y)).toFloat()
        }
        val out = ByteArray(widthBytes * h)
        for (y in 0 until h) for (x in 0 until w) {
            val idx = y * w + x
            val old = lum[idx]
            // Diffused error can push values outside 0–255, but the comparison still holds.
            val newVal = if (old < threshold) 0f else 255f
            lum[idx] = newVal
            val err = old - newVal
            diffuseError(lum, idx, x, y, w, h, err)
            if (newVal == 0f) packInkedPixel(out, widthBytes, x, y)
        }
        return DitherOutput(widthBytes, h, out)
    }

    /** ITU-R BT.601 luma of a packed ARGB pixel, 0 (black) to 255 (white); alpha is ignored. */
    private fun rgbToLuminance(argb: Int): Int {
        val r = (argb shr 16) and 0xFF
        val g = (argb shr 8) and 0xFF
        val b = argb and 0xFF
        return (299 * r + 587 * g + 114 * b) / 1000
    }

    private fun diffuseError(
        lum: FloatArray, idx: Int, x: Int, y: Int, w: Int, h: Int, err: Float,
    ) {
        // Weights 7, 3, 5 and 1 sum to 16, and any share aimed past an edge is dropped.
        if (x + 1 < w) lum[idx + 1] += err * 7f / 16f
        if (y + 1 < h) {
            if (x > 0) lum[idx + w - 1] += err * 3f / 16f
            lum[idx + w] += err * 5f / 16f
            if (x + 1 < w) lum[idx + w + 1] += err * 1f / 16f
        }
    }

    private fun packInkedPixel(out: ByteArray, widthBytes: Int, x: Int, y: Int) {
        val byteIdx = y * widthBytes + x / 8
        // Bits are MSB-first, so x=9 sets bit 0x40 of the row's second byte.
        out[byteIdx] = (out[byteIdx].toInt() or (1 shl (7 - (x % 8)))).toByte()
    }
}
