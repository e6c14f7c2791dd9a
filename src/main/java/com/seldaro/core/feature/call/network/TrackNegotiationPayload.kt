/*
 * Serializable SDP and track ID pair; either field decodes as empty when missing.
 */
package com.seldaro.core.feature.call.network

import kotlinx.serialization.Serializable

@Serializable
data class TrackNegotiationPayload(
    val sdp: String = "",
    val trackId: String = ""
)
