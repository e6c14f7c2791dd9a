/*
 * Holds an unsent outgoing message, keyed by a client-side id, together with its send state.
 */
package com.seldaro.communication.message.model

data class PendingMessage(
    val clientMessageId: String,
    val conversationId: String,
    val content: String,
    val contentType: String,
    val state: PendingMessageState,
)
