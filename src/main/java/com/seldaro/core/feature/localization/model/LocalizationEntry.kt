package com.seldaro.core.feature.localization.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * One translatable string at one scope.
 */
@Serializable
data class LocalizationEntry(
    val scope: String = "BASE",
    val scopeId: String = "",
    val locale: String = "en",
    val key: String = "",
    val value: String = "",
    val provenance: String = "SEED",
    val verified: Boolean = false,
    val verifiedBy: String = "",
    val verifiedAt: String = "",
    val sourceLocale: String = "en",
    val sourceHash: String = "",
    val isDeleted: Int = 0
) : BaseDataClass() {

    /**
     * Only scope and locale are case-folded; scopeId and key stay as given, so idFor("base", "",
     * "EN", "title") and idFor("BASE", "", "en", "title") both yield "BASE||en|title".
     */
    companion object {

        /**
         * Builds a deterministic ID from scope, scopeId, locale and key
         * (scope upper-cased, locale lower-cased).
         */
        fun idFor(
            scope: String,
            scopeId: String,
            locale: String,
            key: String
        ): String =
            "${scope.uppercase()}|$scopeId|${locale.lowercase()}|$key"
    }
}
