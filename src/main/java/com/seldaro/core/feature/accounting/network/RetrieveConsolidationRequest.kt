/*
 * Serializable payload of a business ID plus optional group and fiscal period IDs.
 */
package com.seldaro.core.feature.accounting.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveConsolidationRequest(
    val businessId: String,
    val groupId: String = "",
    val fiscalPeriodId: String = ""
)
