package com.seldaro.printing.protocol

/**
 * RasterDocument.encode returns the bitmap unchanged, whichever target is set.
 */
enum class RasterTarget {
    /** Raster image for ESC/POS. */
    EscPosRaster,

    /** Graphic field for ZPL. */
    ZplGraphicField,
}
