package com.seldaro.printing.protocol.escpos.codepage

/**
 * Devanagari detection + forced-fallback policy.
 *
 * Text in Devanagari (and the other Indic script blocks) always forces the
 * rasterize path via
 * [com.seldaro.printing.protocol.escpos.TextLineRasterizer].
 *
 * This object is stateless and host-agnostic.
 */
internal object Devanagari {
    /**
     * Returns true if any character in [text] lies in the Devanagari
     * block or the following Indic script blocks (U+0900..U+0DFF).
     */
    fun needsRaster(text: String): Boolean {
        // Iterates UTF-16 chars; every code point checked here is in the BMP, so surrogate pairs
        // never match. Empty text returns false.
        for (ch in text) {
            val c = ch.code
            // This range also includes U+0D80..U+0DFF (Sinhala), which detectScript does not name.
            if (c in 0x0900..0x0DFF) return true
        }
        return false
    }

    /** True if [text] contains the rupee sign U+20B9. Checked separately
     *  from [needsRaster] because rupee can appear in an otherwise plain
     *  line and must still get the rupee policy. */
    fun containsRupee(text: String): Boolean = text.contains('₹')

    /**
     * For diagnostics: the name of the first Indic script found in [text],
     * or null if there is none.
     */
    fun detectScript(text: String): String? {
        for (ch in text) {
            val c = ch.code
            // The first Indic character decides the result; non-Indic characters are skipped. For
            // example "Rs ५०" gives "devanagari".
            return when (c) {
                in 0x0900..0x097F -> "devanagari"
                in 0x0980..0x09FF -> "bengali"
                in 0x0A00..0x0A7F -> "gurmukhi"
                in 0x0A80..0x0AFF -> "gujarati"
                in 0x0B00..0x0B7F -> "oriya"
                in 0x0B80..0x0BFF -> "tamil"
                in 0x0C00..0x0C7F -> "telugu"
                in 0x0C80..0x0CFF -> "kannada"
                in 0x0D00..0x0D7F -> "malayalam"
                else -> continue
            }
        }
        // Reached for empty text or when no character falls in a named block.
        return null
    }
}
