package com.seldaro.core.feature.integration.network

import kotlinx.serialization.Serializable

/**
 * Request for the sync jobs of an integration config.
 *
 * JSON body:
 * {
 *   "integrationConfigId": "cfg-abc456",
 *   "businessId": "biz-xyz789",
 *   "limit": 20
 * }
 */
@Serializable
data class GetSyncJobsRequest(
    val integrationConfigId: String,
    val businessId: String,
    val limit: Int = 20
)
