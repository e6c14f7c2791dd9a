package com.seldaro.ai.platform

/**
 * Shared image size / encoding policy.
 *
 * Base64 inflates bytes by a 4/3 ratio, so [fitsProviderCeiling] checks the
 * encoded size of a raw payload against [MAX_ENCODED_BYTES]. Every maths step
 * stays integer.
 */
object ImageSizePolicy {
    /** Largest accepted base64-encoded image size in bytes. */
    const val MAX_ENCODED_BYTES: Long = 4_194_304

    /** Longest edge an image is downscaled to. */
    const val MAX_EDGE_PX: Int = 1_568

    /** JPEG re-encode quality for attached images. */
    const val JPEG_QUALITY: Float = 0.82f

    /**
     * The largest `(width, height)` that scales `(width, height)` down — keeping
     * aspect ratio — so its longest edge is at most [maxEdge]. Never enlarges: an
     * already-small source, or a degenerate size, comes back as-is.
     */
    fun fitWithin(width: Int, height: Int, maxEdge: Int = MAX_EDGE_PX): Pair<Int, Int> = when {
        // Zero or negative sizes come back unchanged instead of dividing by them.
        width <= 0 || height <= 0 -> width to height
        maxOf(width, height) <= maxEdge -> width to height
        else -> {
            // For 4000×3000 the factor is 1568/4000 = 0.392, giving 1568×1176. For 10000×1 the
            // height truncates to 0 and is raised to 1.
            val factor = maxEdge.toDouble() / maxOf(width, height)
            ((width * factor).toInt().coerceAtLeast(1)) to
                ((height * factor).toInt().coerceAtLeast(1))
        }
    }

    /** Encoded (base64) size in bytes for a payload that is [rawBytes] raw — a 4/3 expansion, rounded up. */
    fun encodedSizeOf(rawBytes: Long): Long = ((rawBytes + 2) / 3) * 4

    /** True when [rawBytes] fits within [MAX_ENCODED_BYTES] once base64-encoded. */
    fun fitsProviderCeiling(rawBytes: Long): Boolean = encodedSizeOf(rawBytes) <= MAX_ENCODED_BYTES
}
