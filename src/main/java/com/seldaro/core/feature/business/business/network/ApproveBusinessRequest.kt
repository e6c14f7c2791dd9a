package com.seldaro.core.feature.business.business.network

import kotlinx.serialization.Serializable

/**
 * Approve Business Request
 */
@Serializable
data class ApproveBusinessRequest(
    val businessId: String,
    val notes: String? = null
)
