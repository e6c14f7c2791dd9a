/*
 * Serializable reply holding a status, an event name, an optional message and an optional profile
 * payload.
 */
package com.seldaro.core.feature.chat.conversation.network

import com.seldaro.core.feature.auth.model.SeldaroProfile
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding still succeeds when any field is missing from the input.
 */
@Serializable
data class ConversationFindUserResponse(
    val status: String = "",
    val message: String? = null,
    val event: String = "",
    val payload: SeldaroProfile? = null
)
