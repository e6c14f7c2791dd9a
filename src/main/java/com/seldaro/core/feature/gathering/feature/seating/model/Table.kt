/*
 * Describes one seating table as a serializable value holding its seated attendee IDs, capacity
 * and floor position.
 */
package com.seldaro.core.feature.gathering.feature.seating.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so fields missing from decoded input become zero, empty or ROUND.
 */
@Serializable
data class Table(
    val tableNumber: Int = 0,
    val label: String = "",
    val capacity: Int = 0,
    val attendeeIds: List<String> = emptyList(),
    val positionX: Float = 0f,
    val positionY: Float = 0f,
    val shape: TableShape = TableShape.ROUND
)
