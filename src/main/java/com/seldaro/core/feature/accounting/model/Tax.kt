/*
 * Keeps the deprecated TaxConfig name as an alias for AccountingTaxConfig.
 */
package com.seldaro.core.feature.accounting.model

@Deprecated("Use AccountingTaxConfig instead", ReplaceWith("AccountingTaxConfig"))
typealias TaxConfig = AccountingTaxConfig
