package com.seldaro.printing.protocol.escpos

import com.seldaro.printing.util.Bitmap

/**
 * No-op rasterizer — returns `null` for all inputs. Used as the default
 * when no real rasterizer is plumbed in.
 *
 * Callers must supply a real [TextLineRasterizer] to print lines that
 * need rasterizing; with this default such lines fail instead of being
 * printed with substitute characters.
 */
object NoopTextLineRasterizer : TextLineRasterizer {
    /**
     * Ignores all arguments, so every line routed to raster fails with FontUnavailable.
     */
    override fun render(text: String, widthPx: Int, fontSizePx: Int): Bitmap? = null
}
