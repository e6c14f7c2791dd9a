/*
 * Serializable reply carrying status, message and event strings; the reconciliation payload
 * defaults to null when omitted.
 */
package com.seldaro.core.feature.accounting.network

import com.seldaro.core.feature.accounting.model.BankReconciliation
import kotlinx.serialization.Serializable

@Serializable
data class CompleteReconciliationResponse(
    val status: String,
    val message: String,
    val event: String,
    val payload: BankReconciliation? = null
)
