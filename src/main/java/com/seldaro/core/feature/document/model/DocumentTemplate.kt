/*
 * Describes a serializable document template as plain string and boolean fields, all with
 * defaults, so an instance can be built or decoded with any subset of values. The companion
 * supplies the paper size and orientation strings used as defaults, plus a factory covering the
 * commonly set fields.
 */
package com.seldaro.core.feature.document.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * DocumentTemplate BaseDataClass — companion holds the paper size and orientation constants.
 * Factory: DocumentTemplate.create() → new instance.
 */
@Serializable
data class DocumentTemplate(
    val businessId: String = "",
    val name: String = "",
    val type: String = "INVOICE",
    val htmlTemplate: String = "",
    val cssStyles: String = "",
    val isDefault: Boolean = false,
    val paperSize: String = PAPER_A4,      // A4 | LETTER | THERMAL_80MM
    val orientation: String = ORIENTATION_PORTRAIT,
) : BaseDataClass() {

    /**
     * The constants are plain strings, so paperSize and orientation are typed as String rather
     * than an enum.
     */
    companion object {
        const val PAPER_A4             = "A4"
        const val PAPER_LETTER         = "LETTER"
        const val PAPER_THERMAL_80MM   = "THERMAL_80MM"
        const val ORIENTATION_PORTRAIT  = "PORTRAIT"
        const val ORIENTATION_LANDSCAPE = "LANDSCAPE"

        /**
         * Fields not taken here keep their defaults: cssStyles stays empty, isDefault false and
         * orientation portrait.
         */
        fun create(
            businessId: String,
            name: String,
            type: String = "INVOICE",
            htmlTemplate: String = "",
            paperSize: String = PAPER_A4
        ): DocumentTemplate = DocumentTemplate(
            businessId = businessId, name = name, type = type,
            htmlTemplate = htmlTemplate, paperSize = paperSize
        )
    }
}
