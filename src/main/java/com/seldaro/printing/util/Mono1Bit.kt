/*
 * Both functions dither with the default threshold of 128.
 */
package com.seldaro.printing.util

public fun Bitmap.toEscPosRaster(): DitherOutput = Dither.floydSteinberg(this)

public fun Bitmap.toZplGraphicField(): DitherOutput = Dither.floydSteinberg(this)
