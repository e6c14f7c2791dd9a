/*
 * Holds a decoded reply to a report export request.
 */
package com.seldaro.core.feature.accounting.network

import kotlinx.serialization.Serializable

/**
 * Missing file fields decode as empty strings, while status, message and event must be present.
 */
@Serializable
data class ExportReportResponse(
    val status: String,
    val message: String,
    val event: String,
    val fileUrl: String = "",
    val fileName: String = "",
    val mimeType: String = "",
    val expiresAt: String = ""
)
