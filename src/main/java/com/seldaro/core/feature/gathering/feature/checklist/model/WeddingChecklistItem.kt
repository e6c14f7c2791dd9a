/*
 * Holds one serializable checklist entry for a gathering, with its phase, due date, completion and
 * deletion flags stored as Int values, and an ordering value.
 */
package com.seldaro.core.feature.gathering.feature.checklist.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization treats each field as optional when
 * decoding.
 */
@Serializable
data class WeddingChecklistItem(
    val gatheringId : String = "",
    val title       : String = "",
    val notes       : String = "",
    val phase       : String = "TWELVE_MONTHS",
    val dueDate     : Long   = 0L,
    val isCompleted : Int   = 0,
    val completedAt : Long   = 0L,
    val sortOrder   : Int   = 0,
    val isDeleted   : Int = 0
    ) : BaseDataClass()
