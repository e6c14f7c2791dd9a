/*
 * Serializable request body that assigns a list of users to one shift and records who requested
 * it.
 */
package com.seldaro.business.feature.attendance.viewModel

import kotlinx.serialization.Serializable

@Serializable
data class AssignUsersBody(
    val shiftId: String,
    val userIds: List<String>,
    val requestedBy: String
)
