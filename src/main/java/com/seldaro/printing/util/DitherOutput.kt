package com.seldaro.printing.util

/**
 * Output of [Dither.floydSteinberg] — packed 1-bit-per-pixel raster.
 *
 * @property widthBytes `ceil(w / 8)`.
 * @property heightPx  height in raster rows.
 * @property bytes      row-major MSB-first packed bits — `1` = black after dithering.
 */
public data class DitherOutput(
    public val widthBytes: Int,
    public val heightPx: Int,
    public val bytes: ByteArray,
) {
    /**
     * Arrays default to identity equality, so the bytes are compared by content.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DitherOutput) return false
        return widthBytes == other.widthBytes && heightPx == other.heightPx && bytes.contentEquals(other.bytes)
    }

    /**
     * This hashes the same three fields as equals, with bytes by content, so equal outputs hash
     * alike.
     */
    override fun hashCode(): Int = widthBytes * 31 + heightPx * 31 + bytes.contentHashCode()
}
