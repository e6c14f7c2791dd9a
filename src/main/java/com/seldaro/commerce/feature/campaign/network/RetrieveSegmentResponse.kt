package com.seldaro.commerce.feature.campaign.network

import com.seldaro.core.feature.campaign.model.CustomerSegment
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so missing JSON keys decode as empty strings or a null payload.
 */
@Serializable
data class RetrieveSegmentResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<CustomerSegment>? = null
)
