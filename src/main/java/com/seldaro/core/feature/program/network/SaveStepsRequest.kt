package com.seldaro.core.feature.program.network

import com.seldaro.core.feature.program.model.ProgramStep
import kotlinx.serialization.Serializable

// ── Request DTOs ──────────────────────────────────────────────────────────────

@Serializable
data class SaveStepsRequest(
    val programId: String = "",
    val steps: List<ProgramStep> = emptyList()
)
