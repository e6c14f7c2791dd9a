package com.seldaro.core.feature.program.network

import com.seldaro.core.feature.program.model.Program
import kotlinx.serialization.Serializable

/**
 * Envelope: `{"status":..., "message":..., "event":..., "payload":[Program...]}`.
 * Missing fields fall back to empty values.
 */
@Serializable
data class ProgramListResponse(
    val status: String = "",
    val message: String = "",
    val event: String = "",
    val payload: List<Program> = emptyList(),
)
