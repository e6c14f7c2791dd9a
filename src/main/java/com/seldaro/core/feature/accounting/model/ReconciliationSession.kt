/*
 * Holds one bank-statement reconciliation for a business and bank account: matched pairs, leftover
 * statement and book items, a status starting at "IMPORTED", and nullable auto-match and
 * completion timestamps.
 */
package com.seldaro.core.feature.accounting.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx decoding fills absent fields and a no-argument instance
 * can be built.
 */
@Serializable
data class ReconciliationSession(
    val businessId: String = "",
    val bankAccountId: String = "",
    val statement: BankStatement = BankStatement(),
    val matchedPairs: List<ReconciledItem> = emptyList(),
    val unmatchedStatement: List<UnmatchedItem> = emptyList(),
    val unmatchedBook: List<UnmatchedItem> = emptyList(),
    val status: String = "IMPORTED",
    val createdBy: String = "",
    val autoMatchedAt: String? = null,
    val completedAt: String? = null
) : BaseDataClass()
