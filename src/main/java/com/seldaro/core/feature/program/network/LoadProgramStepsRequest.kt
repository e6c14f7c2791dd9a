package com.seldaro.core.feature.program.network

import kotlinx.serialization.Serializable

/**
 * Request body for loading the steps of one program.
 */
@Serializable
data class LoadProgramStepsRequest(
    val programId: String
)
