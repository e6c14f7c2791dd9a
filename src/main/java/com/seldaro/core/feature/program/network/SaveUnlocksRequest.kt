package com.seldaro.core.feature.program.network

import com.seldaro.core.feature.program.model.ProgramUnlock
import kotlinx.serialization.Serializable

/** Request body for saving a program's unlocks. */
@Serializable
data class SaveUnlocksRequest(
    val programId: String = "",
    val unlocks: List<ProgramUnlock> = emptyList(),
)
