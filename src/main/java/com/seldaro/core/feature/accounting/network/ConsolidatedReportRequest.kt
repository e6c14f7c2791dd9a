/*
 * Serialized body of a consolidated report request; only the business and fiscal period ids lack
 * defaults.
 */
package com.seldaro.core.feature.accounting.network

import kotlinx.serialization.Serializable

@Serializable
data class ConsolidatedReportRequest(
    val businessId: String,
    val fiscalPeriodId: String,
    val includeSubsidiaries: Boolean = true,
    val eliminationMethod: String = "FULL",
    val reportType: String = "ALL"
)
