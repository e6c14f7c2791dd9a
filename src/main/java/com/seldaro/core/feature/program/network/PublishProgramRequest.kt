/*
 * Serializable body carrying one programId string, which defaults to empty if absent.
 */
package com.seldaro.core.feature.program.network

import kotlinx.serialization.Serializable

@Serializable
data class PublishProgramRequest(
    val programId: String = ""
)
