/*
 * Serializable record of conversation fields, all strings except an integer group flag.
 */
package com.seldaro.core.feature.chat.conversation.network

import kotlinx.serialization.Serializable

/**
 * Missing keys decode to these defaults, and encoding drops default-valued fields unless
 * encodeDefaults is set.
 */
@Serializable
data class CreateConversationRequest(
    val userId: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val adminUsers: String = "",
    val participants: String = "",
    val groupName: String = "",
    val groupDescription: String = "",
    val statusDescription: String = "",
    val lastMessage: String = "",
    val isGroup: Int = 0,
    val projectId: String = "",
)
