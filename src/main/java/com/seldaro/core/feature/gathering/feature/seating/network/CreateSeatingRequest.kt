/*
 * Serializable payload for creating a seating under a gathering and event, where the name, tables
 * and notes may be left at their empty defaults.
 */
package com.seldaro.core.feature.gathering.feature.seating.network

import com.seldaro.core.feature.gathering.feature.seating.model.Table
import kotlinx.serialization.Serializable

@Serializable
data class CreateSeatingRequest(
    val gatheringId: String,
    val eventId: String,
    val name: String = "",
    val tables: List<Table> = emptyList(),
    val notes: String = "",
)
