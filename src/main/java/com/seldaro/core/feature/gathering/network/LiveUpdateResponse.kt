package com.seldaro.core.feature.gathering.network

import com.seldaro.core.feature.gathering.model.LiveUpdate
import kotlinx.serialization.Serializable

/**
 * Response wrapper for live update API calls.
 */
@Serializable
data class LiveUpdateResponse(
    val status: String = "",
    val message: String = "",
    val event: String = "",
    val payload: LiveUpdate? = null,
)
