/*
 * Enumerates the kinds of accounting voucher, each with a string code identical to its constant
 * name.
 */
package com.seldaro.core.feature.accounting.model

import kotlinx.serialization.Serializable

@Serializable
enum class VoucherType(val code: String) {
    SALE("SALE"),
    PURCHASE("PURCHASE"),
    RECEIPT("RECEIPT"),
    PAYMENT("PAYMENT"),
    JOURNAL("JOURNAL"),
    CONTRA("CONTRA"),
    CREDIT_NOTE("CREDIT_NOTE"),
    DEBIT_NOTE("DEBIT_NOTE"),
    REVERSAL("REVERSAL"),
    OPENING_BALANCE("OPENING_BALANCE"),
    REVALUATION("REVALUATION"),
    TAX_PAYMENT("TAX_PAYMENT"),
    PAYROLL("PAYROLL"),
    INVENTORY_ADJUSTMENT("INVENTORY_ADJUSTMENT"),
    FIXED_ASSET("FIXED_ASSET"),
    LOAN("LOAN"),
    INTER_COMPANY("INTER_COMPANY")
}
