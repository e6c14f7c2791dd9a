/*
 * Serializable payload naming a ticket and its business, plus optional resolution text that
 * defaults to empty.
 */
package com.seldaro.core.feature.support.network

import kotlinx.serialization.Serializable

@Serializable
data class ResolveSupportTicketRequest(
    val id: String,
    val businessId: String,
    val resolution: String = "",
)
