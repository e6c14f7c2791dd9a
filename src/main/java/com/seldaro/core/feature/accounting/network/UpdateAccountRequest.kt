/*
 * Serializable request body pairing a required account id and business id with optional account
 * fields.
 */
package com.seldaro.core.feature.accounting.network

import com.seldaro.core.feature.accounting.model.AccountType
import com.seldaro.core.feature.accounting.model.AccountingTaxConfig
import kotlinx.serialization.Serializable

/**
 * Only id and businessId must be supplied; every other field defaults to an empty string, empty
 * map or null, so callers may set just a subset.
 */
@Serializable
data class UpdateAccountRequest(
    val id: String,
    val businessId: String,
    val accountCode: String = "",
    val name: String = "",
    val type: AccountType? = null,
    val parentAccountId: String = "",
    val currencyCode: String = "",
    val isActive: Boolean? = null,
    val description: String = "",
    val dimensions: Map<String, String> = emptyMap(),
    val taxConfig: AccountingTaxConfig? = null
)
