/*
 * Deletion reply; absent JSON fields become empty status and null message.
 */
package com.seldaro.core.feature.attendance.network

import kotlinx.serialization.Serializable

@Serializable
data class DeleteShiftResponse(
    val status: String = "",
    val message: String? = null,
)
