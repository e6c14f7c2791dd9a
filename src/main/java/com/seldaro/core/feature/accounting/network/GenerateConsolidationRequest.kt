/*
 * Serializable request naming business, group and fiscal period; report type defaults to "ALL" and
 * eliminations to true.
 */
package com.seldaro.core.feature.accounting.network

import kotlinx.serialization.Serializable

@Serializable
data class GenerateConsolidationRequest(
    val businessId: String,
    val groupId: String,
    val fiscalPeriodId: String,
    val reportType: String = "ALL",
    val includeEliminations: Boolean = true,
)
