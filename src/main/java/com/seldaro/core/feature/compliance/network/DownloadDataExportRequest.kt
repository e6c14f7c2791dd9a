/*
 * Serializable request carrying export and user ids; both default to empty strings.
 */
package com.seldaro.core.feature.compliance.network

import kotlinx.serialization.Serializable

@Serializable
data class DownloadDataExportRequest(
    val id: String = "",
    val userId: String = ""
)
