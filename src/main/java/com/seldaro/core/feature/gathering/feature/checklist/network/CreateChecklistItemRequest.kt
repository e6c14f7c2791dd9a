/*
 * Serializable body for creating a gathering checklist item; every field has a default, so absent
 * keys decode to empty, zero or the twelve-month phase.
 */
package com.seldaro.core.feature.gathering.feature.checklist.network

import kotlinx.serialization.Serializable

@Serializable
data class CreateChecklistItemRequest(
    val gatheringId: String = "",
    val title: String       = "",
    val notes: String       = "",
    val phase: String       = "TWELVE_MONTHS",
    val dueDate: Long       = 0L,
    val sortOrder: Int      = 0,
)
