/*
 * Serializable request naming a business, a report type and an output format.
 */
package com.seldaro.core.feature.accounting.network

import kotlinx.serialization.Serializable

/**
 * When not given, format defaults to PDF and parameters to an empty map.
 */
@Serializable
data class ExportReportRequest(
    val businessId: String,
    val reportType: String,
    val format: String = "PDF",
    val parameters: Map<String, String> = emptyMap()
)
