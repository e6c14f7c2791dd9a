package com.seldaro.core.feature.program.network

import kotlinx.serialization.Serializable

/**
 * Request body for the program search endpoint; [action] selects what the search does.
 */
@Serializable
data class ProgramSearchRequest(
    val action: ProgramApiAction
)
