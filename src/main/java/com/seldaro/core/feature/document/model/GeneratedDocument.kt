package com.seldaro.core.feature.document.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Represents a generated document linked to a business.
 */
@Serializable
data class GeneratedDocument(
    val documentId: String = "",
    val businessId: String = "",
    val type: String = "INVOICE",

    /** URL of the generated document. */
    val url: String = "",

    /** Generation timestamp as string. */
    val generatedAt: String = "",

    // Numbering and source metadata
    val documentNumber: String = "",
    val configId: String = "",
    val templateId: String = ""
) : BaseDataClass() {
    companion object {
        /**
         * Leaves documentNumber, configId and templateId empty; use the constructor when numbering
         * or source metadata is needed.
         */
        fun create(documentId: String, businessId: String, type: String, url: String, generatedAt: String): GeneratedDocument {
            // Arguments are positional and all Strings, so reordering constructor parameters would
            // still compile but mis-assign fields.
            return GeneratedDocument(documentId, businessId, type, url, generatedAt)
        }
    }
}
