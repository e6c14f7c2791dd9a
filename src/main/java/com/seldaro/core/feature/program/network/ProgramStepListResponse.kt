/*
 * Serializable envelope for a list of program steps; a missing payload key decodes as an empty
 * list, never null.
 */
package com.seldaro.core.feature.program.network

import com.seldaro.core.feature.program.model.ProgramStep
import kotlinx.serialization.Serializable

@Serializable
data class ProgramStepListResponse(
    val status: String = "",
    val message: String = "",
    val event: String = "",
    val payload: List<ProgramStep> = emptyList()
)
