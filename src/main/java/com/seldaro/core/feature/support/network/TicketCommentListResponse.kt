/*
 * Serializable envelope for a list of ticket comments; missing status, message or payload keys
 * decode to empty defaults.
 */
package com.seldaro.core.feature.support.network

import com.seldaro.core.feature.support.model.TicketComment
import kotlinx.serialization.Serializable

@Serializable
data class TicketCommentListResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<TicketComment> = emptyList()
)
