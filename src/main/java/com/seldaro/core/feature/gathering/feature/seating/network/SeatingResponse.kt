/*
 * Models a serializable response body carrying one seating arrangement with status, message and
 * event strings.
 */
package com.seldaro.core.feature.gathering.feature.seating.network

import com.seldaro.core.feature.gathering.feature.seating.model.SeatingArrangement
import kotlinx.serialization.Serializable

/**
 * The payload defaults to null, so a body without one still decodes.
 */
@Serializable
data class SeatingResponse(
    val status: String = "",
    val message: String = "",
    val event: String = "",
    val payload: SeatingArrangement? = null
)
