/*
 * Serializable request body naming the caller, conversation, receivers and call type for starting
 * a call.
 */
package com.seldaro.core.feature.chat.call.network

import kotlinx.serialization.Serializable

/**
 * The receiverIds field is a single String, not a list.
 */
@Serializable
data class InitiateCallRequest(
    val callerId: String,
    val conversationId: String,
    val receiverIds: String,
    val callType: String
)
