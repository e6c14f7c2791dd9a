package com.seldaro.core.feature.accounting.network

import kotlinx.serialization.Serializable

/**
 * Request body for creating an elimination entry.
 */
@Serializable
data class CreateEliminationEntryRequest(
    val businessId:     String,
    val groupId:        String,
    val fiscalPeriodId: String,
    val type:           String,
    val debitAccountId: String,
    val creditAccountId: String,
    val amount:         String,
    val description:    String = ""
)
