/*
 * Serializable holder for the status, message and event strings of an RSVP update reply.
 */
package com.seldaro.core.feature.gathering.network

import kotlinx.serialization.Serializable

/**
 * Empty-string defaults let decoding succeed when a key is absent.
 */
@Serializable
data class UpdateRSVPResponse(
    val status: String = "",
    val message: String = "",
    val event: String = ""
)
