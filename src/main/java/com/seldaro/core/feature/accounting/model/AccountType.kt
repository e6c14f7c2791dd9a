/*
 * Enumerates ledger account categories, including tax-compliance ones, each carrying a
 * serializable code string.
 */
package com.seldaro.core.feature.accounting.model

import kotlinx.serialization.Serializable

@Serializable
enum class AccountType(val code: String) {
    /**
     * Each code matches its constant's name.
     */
    ASSET("ASSET"),
    LIABILITY("LIABILITY"),
    EQUITY("EQUITY"),
    REVENUE("REVENUE"),
    EXPENSE("EXPENSE"),
    // Compliance-specific
    GST_INPUT("GST_INPUT"),
    GST_OUTPUT("GST_OUTPUT"),
    TDS_RECEIVABLE("TDS_RECEIVABLE"),
    TCS_PAYABLE("TCS_PAYABLE")
}
