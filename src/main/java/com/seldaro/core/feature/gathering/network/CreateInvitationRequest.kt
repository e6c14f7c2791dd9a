/*
 * Request body for creating an invitation to a gathering, made serializable by
 * kotlinx.serialization.
 */
package com.seldaro.core.feature.gathering.network

import kotlinx.serialization.Serializable

/**
 * Only gatheringId is required; recipient contact fields default to empty strings and eventIds to
 * an empty list.
 */
@Serializable
data class CreateInvitationRequest(
    val gatheringId   : String,
    val recipientName : String = "",
    val recipientPhone: String = "",
    val recipientEmail: String = "",
    val eventIds      : List<String> = emptyList()
)
