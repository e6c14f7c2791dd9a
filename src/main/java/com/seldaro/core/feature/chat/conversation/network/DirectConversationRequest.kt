/*
 * Request body for a direct conversation; otherUserId has no default, so decoding requires it.
 */
package com.seldaro.core.feature.chat.conversation.network

import kotlinx.serialization.Serializable

@Serializable
data class DirectConversationRequest(
    val gatheringId: String = "",
    val otherUserId: String,
)
