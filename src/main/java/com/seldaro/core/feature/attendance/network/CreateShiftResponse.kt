/*
 * Serializable reply holding an optional Shift payload; the defaults let absent status, message or
 * payload fields still decode.
 */
package com.seldaro.core.feature.attendance.network

import com.seldaro.core.feature.attendance.model.Shift
import kotlinx.serialization.Serializable

@Serializable
data class CreateShiftResponse(
    val status: String = "",
    val message: String? = null,
    val payload: Shift? = null
)
