package com.seldaro.ui.locale

/**
 * Represents a locale configuration with optional region and RTL info.
 *
 * @property language ISO 639-1 language code (e.g. "hi", "ar", "en")
 * @property region ISO 3166-1 alpha-2 region code (e.g. "IN", "US", "SA")
 * @property isRTL Whether this locale uses a right-to-left script
 */
public data class SeldaroLocale(
    val language: String,
    val region: String = "",
    val isRTL: Boolean = false,
) {
    /** Full language tag in BCP 47 format: "hi-IN" or "ar-SA" */
    val tag: String get() = if (region.isNotEmpty()) "$language-$region" else language

    public companion object {
        /**
         * Both defaults carry region "IN", so their tags are "en-IN" and "hi-IN", and neither is
         * RTL.
         */
        public val ENGLISH: SeldaroLocale = SeldaroLocale("en", "IN")
        public val HINDI: SeldaroLocale = SeldaroLocale("hi", "IN")
    }
}
