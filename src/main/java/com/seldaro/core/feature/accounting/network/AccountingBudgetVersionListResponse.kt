/*
 * Kotlinx serialization decodes a response envelope holding status, message, event and a list of
 * budget versions.
 */
package com.seldaro.core.feature.accounting.network

import com.seldaro.core.feature.accounting.model.AccountingBudgetVersion
import kotlinx.serialization.Serializable

/**
 * An absent payload key decodes to an empty list.
 */
@Serializable
data class AccountingBudgetVersionListResponse(
    val status: String,
    val message: String,
    val event: String,
    val payload: List<AccountingBudgetVersion> = emptyList()
)
