package com.seldaro.printing.util

/**
 * Cross-platform-friendly handle around [android.graphics.Bitmap] for the API boundary.
 * Construct via [bitmapFromArgbPixels].
 */
public class Bitmap(private val native: android.graphics.Bitmap) {
    public val width: Int get() = native.width
    public val height: Int get() = native.height
    /**
     * Returns the packed ARGB int exactly as the native bitmap reports it.
     */
    public fun getPixel(x: Int, y: Int): Int = native.getPixel(x, y)
    /**
     * Returns the wrapped instance itself, not a copy.
     */
    public val nativeBitmap: android.graphics.Bitmap get() = native
}
