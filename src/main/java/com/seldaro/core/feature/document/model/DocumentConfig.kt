/*
 * Holds serializable per-business document settings for one document type, with string constants
 * for the known types and a factory that sets only the identifying, prefix and currency fields.
 */
package com.seldaro.core.feature.document.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

// ── Document Config ───────────────────────────────────────────────────────────

/**
 * Configuration for document generation per document type.
 */
@Serializable
data class DocumentConfig(
    val businessId:         String  = "",
    val type:               String  = DocumentConfig.TYPE_INVOICE,
    val templateId:         String  = "",
    val numberPrefix:       String  = "INV",
    val nextNumber:         Long    = 1L,
    val termsAndConditions: String  = "",
    val footerNote:         String  = "",
    val showLogo:           Boolean = true,
    val showSignature:      Boolean = false,
    val currencySymbol:     String  = "₹",
) : BaseDataClass() {

    /**
     * The type field is a plain String, so these constants are its expected values, but nothing
     * here rejects other strings.
     */
    companion object {
        const val TYPE_INVOICE         = "INVOICE"
        const val TYPE_CREDIT_NOTE     = "CREDIT_NOTE"
        const val TYPE_RECEIPT         = "RECEIPT"
        const val TYPE_QUOTATION       = "QUOTATION"
        const val TYPE_DELIVERY_NOTE   = "DELIVERY_NOTE"
        const val TYPE_PURCHASE_ORDER  = "PURCHASE_ORDER"

        /**
         * All other fields keep their constructor defaults: nextNumber 1, showLogo true,
         * showSignature false. The prefix does not follow the type, so create("b1", TYPE_RECEIPT)
         * still gets "INV".
         */
        fun create(
            businessId:     String,
            type:           String = TYPE_INVOICE,
            numberPrefix:   String = "INV",
            currencySymbol: String = "₹",
        ) = DocumentConfig(
            businessId = businessId, type = type,
            numberPrefix = numberPrefix, currencySymbol = currencySymbol,
        )
    }
}
