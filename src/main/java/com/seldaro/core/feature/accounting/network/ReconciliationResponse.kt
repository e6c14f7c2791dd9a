/*
 * Kotlinx-serializable envelope with status, message and event strings, plus a bank reconciliation
 * payload that becomes null when the field is omitted.
 */
package com.seldaro.core.feature.accounting.network

import com.seldaro.core.feature.accounting.model.BankReconciliation
import kotlinx.serialization.Serializable

@Serializable
data class ReconciliationResponse(
    val status: String,
    val message: String,
    val event: String,
    val payload: BankReconciliation? = null
)
