/*
 * Kotlinx-serialization model of an enrollment reply; every field has a default, so absent keys
 * decode to empty strings or a null payload.
 */
package com.seldaro.core.feature.program.network

import com.seldaro.core.feature.program.model.ProgramEnrollment
import kotlinx.serialization.Serializable

@Serializable
data class ProgramEnrollmentResponse(
    val status: String = "",
    val message: String = "",
    val event: String = "",
    val payload: ProgramEnrollment? = null
)
