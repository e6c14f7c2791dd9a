/*
 * Shift-retrieval response decoded with kotlinx.serialization; every field has a default, so a
 * body missing any key still decodes.
 */
package com.seldaro.core.feature.attendance.network

import com.seldaro.core.feature.attendance.model.Shift
import kotlinx.serialization.Serializable

@Serializable
data class RetrieveShiftResponse(
    val status: String = "",
    val message: String? = null,
    val payload: List<Shift>? = null
)
