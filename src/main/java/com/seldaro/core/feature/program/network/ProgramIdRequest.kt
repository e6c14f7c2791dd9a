/*
 * Serializable holder for a single program id string with a default value.
 */
package com.seldaro.core.feature.program.network

import kotlinx.serialization.Serializable

@Serializable
data class ProgramIdRequest(
    val programId: String = ""
)
