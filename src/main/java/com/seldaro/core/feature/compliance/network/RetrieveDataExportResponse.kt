/*
 * Serializable reply holding status, message and a DataExportRequest list; defaults let missing
 * keys decode as empty values.
 */
package com.seldaro.core.feature.compliance.network

import com.seldaro.core.feature.compliance.model.DataExportRequest
import kotlinx.serialization.Serializable

@Serializable
data class RetrieveDataExportResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<DataExportRequest> = emptyList()
)
