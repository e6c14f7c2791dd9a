/*
 * Decoded reply to a shift update; every field has a default, so JSON missing any key still
 * deserializes.
 */
package com.seldaro.core.feature.attendance.network

import com.seldaro.core.feature.attendance.model.Shift
import kotlinx.serialization.Serializable

@Serializable
data class UpdateShiftResponse(
    val status: String = "",
    val message: String? = null,
    val payload: Shift? = null
)
