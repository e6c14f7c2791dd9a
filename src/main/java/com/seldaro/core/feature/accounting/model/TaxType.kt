/*
 * Lists the serializable tax kinds, and each constant's code string matches its own name.
 */
package com.seldaro.core.feature.accounting.model

import kotlinx.serialization.Serializable

@Serializable
enum class TaxType(val code: String) {
    GST("GST"),
    TDS("TDS"),
    TCS("TCS"),
    VAT("VAT"),
    SALES_TAX("SALES_TAX"),
    CUSTOM_DUTY("CUSTOM_DUTY"),
    EXCISE("EXCISE"),
    SERVICE_TAX("SERVICE_TAX")
}
