/*
 * Serializable body naming the business, session and completer of a reconciliation; notes default
 * to empty when omitted.
 */
package com.seldaro.core.feature.accounting.network

import kotlinx.serialization.Serializable

@Serializable
data class CompleteReconciliationRequest(
    val businessId: String,
    val sessionId: String,
    val completedBy: String,
    val notes: String = ""
)
