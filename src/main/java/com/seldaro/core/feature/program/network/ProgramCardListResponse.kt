/*
 * Serializable envelope for a list of cards, where a missing payload key decodes to an empty list
 * rather than null.
 */
package com.seldaro.core.feature.program.network

import com.seldaro.core.feature.program.model.ProgramCard
import kotlinx.serialization.Serializable

@Serializable
data class ProgramCardListResponse(
    val status: String = "",
    val message: String = "",
    val event: String = "",
    val payload: List<ProgramCard> = emptyList(),
)
