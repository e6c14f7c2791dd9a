/*
 * Serializable body setting a checklist item's completion, carried as an Int rather than a
 * Boolean.
 */
package com.seldaro.core.feature.gathering.feature.checklist.network

import kotlinx.serialization.Serializable

@Serializable
data class ToggleChecklistItemRequest(
    val id: String          = "",
    val isCompleted: Int    = 0,
)
