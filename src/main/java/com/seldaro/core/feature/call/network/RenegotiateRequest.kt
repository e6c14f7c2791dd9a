/*
 * Serializable request body whose only field is a required SDP string.
 */
package com.seldaro.core.feature.call.network

import kotlinx.serialization.Serializable

@Serializable
data class RenegotiateRequest(
    val sdp: String
)
