/*
 * Serializable payload naming the shift to delete and its deleter.
 */
package com.seldaro.core.feature.attendance.network

import kotlinx.serialization.Serializable

@Serializable
data class DeleteShiftRequest(
    val shiftId: String,
    val deletedBy: String,
)
