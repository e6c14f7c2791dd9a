/*
 * Decoded response holding status, message and event strings plus a list of program unlocks.
 */
package com.seldaro.core.feature.program.network

import com.seldaro.core.feature.program.model.ProgramUnlock
import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when fields are absent.
 */
@Serializable
data class ProgramUnlockListResponse(
    val status: String = "",
    val message: String = "",
    val event: String = "",
    val payload: List<ProgramUnlock> = emptyList()
)
