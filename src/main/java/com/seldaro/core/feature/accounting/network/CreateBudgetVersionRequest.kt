package com.seldaro.core.feature.accounting.network

import kotlinx.serialization.Serializable

/**
 * Request DTO for creating a budget version.
 */
@Serializable
data class CreateBudgetVersionRequest(
    val businessId: String,
    val fiscalPeriodId: String,
    val name: String,
    val description: String = "",
    val parentVersionId: String = "",
    val createdBy: String,
    val lineItems: List<CreateBudgetRequest> = emptyList()
)
