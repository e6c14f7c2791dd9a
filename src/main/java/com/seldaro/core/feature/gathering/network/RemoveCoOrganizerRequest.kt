/*
 * Serializable request body naming a gathering and the user to remove as co-organizer.
 */
package com.seldaro.core.feature.gathering.network

import kotlinx.serialization.Serializable

@Serializable
data class RemoveCoOrganizerRequest(
    val gatheringId: String,
    val userId: String,
)
