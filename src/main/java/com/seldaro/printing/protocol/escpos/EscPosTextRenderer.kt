package com.seldaro.printing.protocol.escpos

import com.seldaro.printing.model.PrintError
import com.seldaro.printing.model.RupeeFallback
import com.seldaro.printing.protocol.escpos.codepage.Devanagari
import com.seldaro.printing.queue.PrintErrorException
import com.seldaro.printing.util.Bitmap
import com.seldaro.printing.util.toEscPosRaster

/**
 * Encodes a single text line for ESC/POS-class printers, taking mixed-script
 * content into account.
 *
 * **Input is logical content, not protocol commands.** Callers build the
 * line as a normal string and pass it through [encodeLine] — this renderer
 * decides per-line whether to emit native bytes or a raster image.
 *
 * If a [TextLineRasterizer] is not supplied, this renderer uses
 * [NoopTextLineRasterizer] which always returns `null` from render —
 * causing lines that need rasterizing to fail with
 * [PrintError.Encoding.FontUnavailable] rather than silently print Latin
 * fallbacks.
 */
class EscPosTextRenderer(
    private val rupeeFallback: RupeeFallback = RupeeFallback.RsAbbreviation,
    private val rasterizer: TextLineRasterizer = NoopTextLineRasterizer,
    private val rasterWidthPx: Int = 576,
    private val rasterFontSizePx: Int = 28,
) {
    /**
     * Encode [text] as a single line of ESC/POS bytes. Rules:
     *
     * 1. No Indic script and no rupee → plain text path.
     * 2. Contains Indic script → rasterize the *entire* line (rupee
     *    included) and emit it as a raster image.
     * 3. Contains rupee but no Indic script → apply the configured rupee
     *    policy.
     */
    fun encodeLine(text: String): Result<ByteArray> {
        val hasDeva = Devanagari.needsRaster(text)
        val hasRupee = Devanagari.containsRupee(text)

        // Indic script takes priority over the rupee policy, so a rupee inside an Indic line is
        // rasterized with the rest of the line.
        return when {
            !hasDeva && !hasRupee ->
                Result.success(plainTextBytes(text))
            !hasDeva && hasRupee ->
                when (rupeeFallback) {
                    RupeeFallback.RsAbbreviation ->
                        Result.success(plainTextBytes(text.replace("₹", "Rs.")))
                    RupeeFallback.PassThrough ->
                        Result.success(plainTextBytes(text))
                    // With the default no-op rasterizer, a rupee-only line under this policy fails
                    // and reports the script as "unknown".
                    RupeeFallback.RasterGlyph ->
                        renderRaster(text) // rupee alone forces raster
                }
            else -> renderRaster(text) // has Indic script
        }
    }

    private fun plainTextBytes(text: String): ByteArray {
        // The rupee policy has already been applied by the caller, so the
        // builder passes the text through unchanged.
        return EscPosBuilder(RupeeFallback.PassThrough).text(text).newLine().build()
    }

    private fun renderRaster(text: String): Result<ByteArray> {
        // A null bitmap becomes a failed Result rather than an exception; detectScript can return
        // null here, for example for rupee-only text.
        val bitmap: Bitmap = rasterizer.render(text, rasterWidthPx, rasterFontSizePx)
            ?: return Result.failure(
                PrintErrorException(
                    PrintError.Encoding.FontUnavailable(
                        Devanagari.detectScript(text) ?: "unknown"
                    )
                )
            )
        val raster = bitmap.toEscPosRaster()
        val builder = EscPosBuilder()
        builder.rasterImage(raster.widthBytes, raster.heightPx, raster.bytes)
        // Both paths end each line with a newline, so encoded lines can be concatenated as they
        // are.
        builder.newLine()
        return Result.success(builder.build())
    }
}
