/*
 * Holds the reply to an RSVP call; every field has a default, so JSON with missing keys still
 * decodes and leaves payload null.
 */
package com.seldaro.core.feature.gathering.network

import com.seldaro.core.feature.gathering.model.RSVP
import kotlinx.serialization.Serializable

@Serializable
data class RSVPResponse(
    val status: String = "",
    val message: String = "",
    val event: String = "",
    val payload: RSVP? = null
)
