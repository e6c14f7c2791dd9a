/*
 * Serializable paged query for data export requests, defaulting to page 1 with limit 20.
 */
package com.seldaro.core.feature.compliance.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveDataExportRequest(
    val userId: String = "",
    val appId: String = "",
    val page: Int = 1,
    val limit: Int = 20
)
