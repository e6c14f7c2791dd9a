/*
 * Serializable response wrapping status, message and event strings plus a list of LiveUpdate
 * items.
 */
package com.seldaro.core.feature.gathering.network

import com.seldaro.core.feature.gathering.model.LiveUpdate
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding succeeds when a body omits any field.
 */
@Serializable
data class LiveUpdateListResponse(
    val status: String = "",
    val message: String = "",
    val event: String = "",
    val payload: List<LiveUpdate> = emptyList()
)
