/*
 * Generic serializable reply wrapper; the caller picks the payload type, which is null when
 * absent.
 */
package com.seldaro.core.feature.gathering.network

import kotlinx.serialization.Serializable

@Serializable
data class GatheringRoleEnvelope<T>(
    val status: String = "",
    val message: String = "",
    val event: String = "",
    val payload: T? = null,
)
