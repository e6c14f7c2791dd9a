package com.seldaro.core.feature.integration.network

import com.seldaro.core.feature.integration.model.IntegrationConfig
import kotlinx.serialization.Serializable

/**
 * Response carrying a list of integration configs.
 *
 * {
 *   "status": "...",
 *   "message": "...",
 *   "payload": [ { ...IntegrationConfig... }, ... ]
 * }
 */
@Serializable
data class IntegrationConfigListResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<IntegrationConfig> = emptyList()
)
