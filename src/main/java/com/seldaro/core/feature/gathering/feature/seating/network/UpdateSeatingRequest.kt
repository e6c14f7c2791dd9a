/*
 * Serializable update body for the seating with the given id; only id is required, and name,
 * tables and notes default to null when left out.
 */
package com.seldaro.core.feature.gathering.feature.seating.network

import com.seldaro.core.feature.gathering.feature.seating.model.Table
import kotlinx.serialization.Serializable

@Serializable
data class UpdateSeatingRequest(
    val id: String,
    val name: String? = null,
    val tables: List<Table>? = null,
    val notes: String? = null
)
