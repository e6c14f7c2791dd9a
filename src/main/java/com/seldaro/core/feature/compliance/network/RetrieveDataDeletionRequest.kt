/*
 * Serializable paged query keyed by user and app IDs, defaulting to page 1 with 20 entries.
 */
package com.seldaro.core.feature.compliance.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveDataDeletionRequest(
    val userId: String = "",
    val appId: String = "",
    val page: Int = 1,
    val limit: Int = 20,
)
