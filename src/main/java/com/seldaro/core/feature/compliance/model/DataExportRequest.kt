/*
 * Serializable data export record for a user and app that tracks status, format and the download
 * link; every field has a default, so it can be built empty or from partial input.
 */
package com.seldaro.core.feature.compliance.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

@Serializable
data class DataExportRequest(
    val userId: String = "",
    val appId: String = "",
    val status: DataExportStatus = DataExportStatus.PENDING,
    val downloadUrl: String = "",
    val expiresAt: String = "",          // download link expiry
    val format: DataExportFormat = DataExportFormat.JSON,
    val isDeleted: Int = 0,
) : BaseDataClass()
