/*
 * Serializable reply carrying status strings and a list of Call records; empty defaults let
 * responses missing any field still decode.
 */
package com.seldaro.core.feature.chat.call.network

import com.seldaro.core.feature.chat.call.model.Call
import kotlinx.serialization.Serializable

@Serializable
data class FetchCallResponse(
    val status: String = "",
    val message: String = "",
    val event: String = "",
    val payload: List<Call> = emptyList(),
)
