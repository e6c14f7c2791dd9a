/*
 * Serializable envelope listing enrolled programs; its defaults make a missing payload decode as
 * an empty list, not null.
 */
package com.seldaro.core.feature.program.network

import com.seldaro.core.feature.program.model.EnrolledProgram
import kotlinx.serialization.Serializable

@Serializable
data class ProgramEnrolledListResponse(
    val status: String  = "",
    val message: String = "",
    val event: String   = "",
    val payload: List<EnrolledProgram> = emptyList(),
)
