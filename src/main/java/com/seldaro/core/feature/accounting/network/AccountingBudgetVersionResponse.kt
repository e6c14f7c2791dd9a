/*
 * Kotlinx serialization decodes a response envelope carrying at most one budget version.
 */
package com.seldaro.core.feature.accounting.network

import com.seldaro.core.feature.accounting.model.AccountingBudgetVersion
import kotlinx.serialization.Serializable

/**
 * An absent payload key decodes to null, so callers must handle no version.
 */
@Serializable
data class AccountingBudgetVersionResponse(
    val status: String,
    val message: String,
    val event: String,
    val payload: AccountingBudgetVersion? = null
)
