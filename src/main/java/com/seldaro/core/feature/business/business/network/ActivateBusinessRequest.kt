package com.seldaro.core.feature.business.business.network

import kotlinx.serialization.Serializable

/**
 * Activate Business Request
 */
@Serializable
data class ActivateBusinessRequest(
    val businessId: String
)
