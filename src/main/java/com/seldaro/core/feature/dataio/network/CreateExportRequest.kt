package com.seldaro.core.feature.dataio.network

import kotlinx.serialization.Serializable

/**
 * Request body for creating an export
 */
@Serializable
data class CreateExportRequest(
    val businessId: String,
    val entityType: String,
    val fileFormat: String = "CSV",
    val filters: String = "",
    val createdBy: String
)
