/*
 * Carries a gathering id plus a group name and participant ids, both held as plain strings.
 */
package com.seldaro.core.feature.chat.conversation.network

import kotlinx.serialization.Serializable

/**
 * Only gatheringId lacks a default, so decoding fails without it.
 */
@Serializable
internal data class GatheringConversationRequest(
    val gatheringId: String,
    val groupName: String = "",
    val participantIds: String = ""
)
