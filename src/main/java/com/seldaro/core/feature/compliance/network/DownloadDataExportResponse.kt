/*
 * Serializable reply: status, message and an optional DataExportRequest payload; absent fields
 * decode to defaults.
 */
package com.seldaro.core.feature.compliance.network

import com.seldaro.core.feature.compliance.model.DataExportRequest
import kotlinx.serialization.Serializable

@Serializable
data class DownloadDataExportResponse(
    val status: String = "",
    val message: String = "",
    val payload: DataExportRequest? = null
)
