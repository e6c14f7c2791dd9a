/*
 * Carries the data needed to create an accounting account as a kotlinx-serializable payload; only
 * business, code, name and type must be given.
 */
package com.seldaro.core.feature.accounting.network

import com.seldaro.core.feature.accounting.model.AccountType
import com.seldaro.core.feature.accounting.model.AccountingTaxConfig
import kotlinx.serialization.Serializable

/**
 * Omitted fields fall back to an empty parent ID and description, INR currency, an opening balance
 * of the string "0", no dimensions and no tax config.
 */
@Serializable
data class CreateAccountRequest(
    val businessId: String,
    val accountCode: String,
    val name: String,
    val type: AccountType,
    val parentAccountId: String = "",
    val currencyCode: String = "INR",
    val description: String = "",
    val openingBalance: String = "0",
    val dimensions: Map<String, String> = emptyMap(),
    val taxConfig: AccountingTaxConfig? = null,
)
