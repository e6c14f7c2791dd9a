/*
 * Serializable envelope for one program's detail; its defaults let absent keys decode as empty
 * strings and a null payload.
 */
package com.seldaro.core.feature.program.network

import com.seldaro.core.feature.program.model.ProgramDetail
import kotlinx.serialization.Serializable

@Serializable
data class ProgramDetailResponse(
    val status: String  = "",
    val message: String = "",
    val event: String   = "",
    val payload: ProgramDetail? = null,
)
