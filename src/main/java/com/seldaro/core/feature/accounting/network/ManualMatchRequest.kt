package com.seldaro.core.feature.accounting.network

import kotlinx.serialization.Serializable

/**
 * Manual reconciliation match request payload.
 */
@Serializable
data class ManualMatchRequest(
    val businessId: String,
    val sessionId: String,
    val statementItemId: String,
    val bookItemId: String,
    val matchedBy: String
)
