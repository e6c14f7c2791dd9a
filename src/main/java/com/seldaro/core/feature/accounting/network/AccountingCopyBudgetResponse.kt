/*
 * Serializable reply with status, message and event; createdCount and errors default to 0 and
 * empty when absent from decoded input.
 */
package com.seldaro.core.feature.accounting.network

import kotlinx.serialization.Serializable

@Serializable
data class AccountingCopyBudgetResponse(
    val status: String,
    val message: String,
    val event: String,
    val createdCount: Int = 0,
    val errors: List<String> = emptyList(),
)
