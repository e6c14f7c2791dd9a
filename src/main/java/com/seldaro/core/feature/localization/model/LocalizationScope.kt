package com.seldaro.core.feature.localization.model

/**
 * Inheritance tiers for translation resolution (lowest → highest precedence).
 */
enum class LocalizationScope(val rank: Int) {
    BASE(100),
    KIND(200),
    BUSINESS_TYPE(300),
    BUSINESS(400);

    companion object {
        /**
         * Case-insensitive and trims whitespace; null, blank or unknown names return null instead
         * of throwing.
         */
        fun parse(raw: String?): LocalizationScope? =
            raw?.trim()?.uppercase()?.let { s -> entries.find { it.name == s } }
    }
}
