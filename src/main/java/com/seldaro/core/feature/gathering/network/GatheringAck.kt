package com.seldaro.core.feature.gathering.network

import kotlinx.serialization.Serializable

/**
 * Acknowledgement response from gathering endpoints.
 */
@Serializable
internal data class GatheringAck(
    val status: String = "",
    val message: String? = null
)
