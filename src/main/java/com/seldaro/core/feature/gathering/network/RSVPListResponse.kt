/*
 * Holds a serializable response with status, message and event text plus a list of RSVP records.
 */
package com.seldaro.core.feature.gathering.network

import com.seldaro.core.feature.gathering.model.RSVP
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so fields absent from decoded input become empty strings or an
 * empty list.
 */
@Serializable
data class RSVPListResponse(
    val status: String = "",
    val message: String = "",
    val event: String = "",
    val payload: List<RSVP> = emptyList()
)
