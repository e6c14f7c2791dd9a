/*
 * Holds a pre-rendered bitmap with its pixel size and target; encoding ignores the options and
 * returns the bitmap array unchanged.
 */
package com.seldaro.printing.protocol

import com.seldaro.printing.model.ProtocolType

/**
 * A pre-rasterized document.
 */
data class RasterDocument(
    val widthPx: Int,
    val heightPx: Int,
    val bitmap: ByteArray,
    val target: RasterTarget,
) : PrintDocument {
    override val protocol: ProtocolType = ProtocolType.Raster
    override fun encode(opts: EncodeOptions): ByteArray = bitmap
}
