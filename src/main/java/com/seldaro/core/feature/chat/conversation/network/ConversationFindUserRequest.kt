/*
 * Serializable request whose three fields lack defaults, so callers and decoders must supply each.
 */
package com.seldaro.core.feature.chat.conversation.network

import kotlinx.serialization.Serializable

@Serializable
data class ConversationFindUserRequest(
    val userId: String,
    val mobile: String,
    val dialCode: String
)
