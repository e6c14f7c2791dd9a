/*
 * Holds a user id, mobile and dial code, each required when decoding since none has a default.
 */
package com.seldaro.core.feature.chat.conversation.network

import kotlinx.serialization.Serializable

@Serializable
data class FindConversationRequest(
    val userId: String,
    val mobile: String,
    val dialCode: String
)
