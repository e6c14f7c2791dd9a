/*
 * Holds one chat conversation's metadata as a kotlinx-serializable value: its type, owning IDs,
 * group details and a summary of the last message.
 */
package com.seldaro.core.feature.chat.conversation.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding input that lacks a field yields an empty string, a
 * zero flag or a PEER type instead of failing.
 */
@Serializable
data class Conversation(
    val type: ConversationType = ConversationType.PEER,
    val userId: String = "",
    val businessId: String = "",
    val projectId: String = "",
    val storeId: String = "",
    val adminUsers: String = "",
    val participants: String = "",
    val groupName: String = "",
    val groupDescription: String = "",
    val statusDescription: String = "",
    val lastMessage: String = "",
    val isGroup: Int = 0,
    val isDeleted: Int = 0,
    val lastSeen: String = "",
    val appId: String = "",
    val lastMessageType: String = "",
    val lastMessageSenderId: String = "",
    val lastMessageAt: String = ""
) : BaseDataClass()
