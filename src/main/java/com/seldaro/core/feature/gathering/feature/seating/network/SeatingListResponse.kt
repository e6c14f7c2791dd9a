/*
 * Models a serializable response body holding a list of seating arrangements, plus status, message
 * and event strings.
 */
package com.seldaro.core.feature.gathering.feature.seating.network

import com.seldaro.core.feature.gathering.feature.seating.model.SeatingArrangement
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys missing from the input decode as empty values.
 */
@Serializable
data class SeatingListResponse(
    val status: String = "",
    val message: String = "",
    val event: String = "",
    val payload: List<SeatingArrangement> = emptyList()
)
