/*
 * Serializable paging request for one ticket's comments; ticketId has no default and must be
 * given, while page and limit default to 0 and 50.
 */
package com.seldaro.core.feature.support.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveTicketCommentsRequest(
    val ticketId: String,
    val page: Int = 0,
    val limit: Int = 50
)
