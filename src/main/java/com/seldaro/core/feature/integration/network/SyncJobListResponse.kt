/*
 * Wraps a status, a message and a list of sync jobs for deserialization.
 */
package com.seldaro.core.feature.integration.network

import com.seldaro.core.feature.integration.model.IntegrationSyncJob
import kotlinx.serialization.Serializable

/**
 * Fields absent from the input decode to empty defaults.
 */
@Serializable
data class SyncJobListResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<IntegrationSyncJob> = emptyList()
)
