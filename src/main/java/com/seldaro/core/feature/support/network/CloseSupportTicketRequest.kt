/*
 * Serializable payload holding two string ids and an integer rating.
 */
package com.seldaro.core.feature.support.network

import kotlinx.serialization.Serializable

/**
 * The default rating of 0 is left out of encoded output unless encodeDefaults is on.
 */
@Serializable
data class CloseSupportTicketRequest(
    val id: String,
    val businessId: String,
    val satisfactionRating: Int = 0,
)
