/*
 * Bundles a bank statement for import into one business's bank account.
 */
package com.seldaro.core.feature.accounting.network

import com.seldaro.core.feature.accounting.model.BankStatement
import kotlinx.serialization.Serializable

/**
 * Format defaults to CSV and columnMapping defaults to empty.
 */
@Serializable
data class ImportBankStatementRequest(
    val businessId: String,
    val bankAccountId: String,
    val statement: BankStatement,
    val format: String = "CSV",
    val columnMapping: Map<String, String> = emptyMap()
)
