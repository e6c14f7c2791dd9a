package com.seldaro.printing.model

import kotlinx.serialization.Serializable

/**
 * How a ₹ sign is handled when it cannot be printed as is:
 *
 * - [RsAbbreviation] — replace it with the ASCII `Rs.` label.
 * - [RasterGlyph] — render it as a raster glyph.
 * - [PassThrough] — emit the ₹ bytes unchanged.
 */
@Serializable
enum class RupeeFallback { RsAbbreviation, RasterGlyph, PassThrough }
