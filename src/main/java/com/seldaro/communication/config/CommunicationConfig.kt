/*
 * Bundles a chat setup's context, feature switches and invite callback into one immutable value,
 * with a default for every field.
 */
package com.seldaro.communication.config

import com.seldaro.communication.participant.resolver.ParticipantProvider

/**
 * Defaults give a peer chat with calls and contact sync off, media, read receipts, typing and
 * realtime on, and 50 messages per page.
 */
data class CommunicationConfig(
    val context: ChatContext = ChatContext.PEER,
    val participantProvider: ParticipantProvider? = null,
    val businessId: String = "",
    val enableCalls: Boolean = false,
    val enableMediaSharing: Boolean = true,
    val enableContactSync: Boolean = false,
    val enableReadReceipts: Boolean = true,
    val enableTypingIndicators: Boolean = true,
    val enableRealtime: Boolean = true,
    val messagePageSize: Int = 50,
    val onInviteContact: ((phoneNumber: String, name: String) -> Unit)? = null,
)
