/*
 * Serializable request body carrying a checklist item id plus optional fields, each nullable field
 * defaulting to null.
 */
package com.seldaro.core.feature.gathering.feature.checklist.network

import kotlinx.serialization.Serializable

/**
 * Default Json settings omit properties left at their default values when encoding.
 */
@Serializable
data class UpdateChecklistItemRequest(
    val id: String = "",
    val title: String? = null,
    val notes: String? = null,
    val phase: String? = null,
    val dueDate: Long? = null,
    val sortOrder: Int? = null,
)
