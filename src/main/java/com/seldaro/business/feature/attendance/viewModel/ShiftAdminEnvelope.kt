/*
 * Serializable response with a status string defaulting to empty and a nullable message.
 */
package com.seldaro.business.feature.attendance.viewModel

import kotlinx.serialization.Serializable

@Serializable
data class ShiftAdminEnvelope(
    val status: String = "",
    val message: String? = null
)
