package com.seldaro.core.feature.gathering.feature.seating.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Seating Arrangement and Table Planner Module
 */
@Serializable
data class SeatingArrangement(
    val gatheringId: String = "",
    val eventId: String = "",
    val name: String = "",
     
    val tables: List<Table> = emptyList(),
    
    val totalSeats: Int = 0,
    val assignedSeats: Int = 0,
    val notes: String = ""
) : BaseDataClass()
