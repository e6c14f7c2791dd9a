/*
 * Serializable request body naming the shift to make the default and who requested it.
 */
package com.seldaro.business.feature.attendance.viewModel

import kotlinx.serialization.Serializable

@Serializable
data class SetDefaultShiftBody(
    val shiftId: String,
    val requestedBy: String
)
