/*
 * Serializable envelope for a stats reply; every field has a default, so omitted keys decode and
 * leave payload null.
 */
package com.seldaro.core.feature.program.network

import com.seldaro.core.feature.program.model.ProgramStats
import kotlinx.serialization.Serializable

@Serializable
data class ProgramStatsResponse(
    val status: String = "",
    val message: String = "",
    val event: String = "",
    val payload: ProgramStats? = null
)
