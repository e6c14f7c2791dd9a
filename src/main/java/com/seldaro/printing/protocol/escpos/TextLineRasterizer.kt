package com.seldaro.printing.protocol.escpos

import com.seldaro.printing.util.Bitmap

/**
 * Callback the library invokes when an output line needs to be printed as
 * an image. The host app renders the line to a bitmap and returns it; the
 * library handles encoding the bitmap into an ESC/POS raster-image block.
 *
 * Contract:
 *
 *  - [render] is given the exact string that the caller wants printed.
 *
 *  - [widthPx] is the target raster width in pixels; [fontSizePx] is the
 *    font size to render with.
 *
 *  - Return null to indicate "cannot render" (font missing, etc.). The
 *    library surfaces this as [PrintError.Encoding.FontUnavailable].
 */
interface TextLineRasterizer {
    /**
     * The default of 24 applies only to direct calls; EscPosTextRenderer always passes its own
     * rasterFontSizePx, which is 28 by default.
     */
    fun render(text: String, widthPx: Int, fontSizePx: Int = 24): Bitmap?
}
