/*
 * Serializable payload for adding a comment to a ticket; authorName, isInternal and attachments
 * may be omitted and take their defaults.
 */
package com.seldaro.core.feature.support.network

import kotlinx.serialization.Serializable

@Serializable
data class AddTicketCommentRequest(
    val ticketId: String,
    val authorId: String,
    val authorName: String = "",
    val body: String,
    val isInternal: Boolean = false,
    val attachments: List<String> = emptyList(),
)
