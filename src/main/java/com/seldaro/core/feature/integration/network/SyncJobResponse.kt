/*
 * Wraps a status, a message and at most one sync job.
 */
package com.seldaro.core.feature.integration.network

import com.seldaro.core.feature.integration.model.IntegrationSyncJob
import kotlinx.serialization.Serializable

/**
 * A missing payload decodes to null.
 */
@Serializable
data class SyncJobResponse(
    val status: String = "",
    val message: String = "",
    val payload: IntegrationSyncJob? = null
)
