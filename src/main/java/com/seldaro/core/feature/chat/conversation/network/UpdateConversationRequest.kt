/*
 * Serializable request body that carries a conversation's id, the only required field, plus
 * optional text fields and nullable integer flags describing what to update.
 */
package com.seldaro.core.feature.chat.conversation.network

import kotlinx.serialization.Serializable

@Serializable
data class UpdateConversationRequest(
    val id: String,
    val userId: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val adminUsers: String = "",
    val participants: String = "",
    val groupName: String = "",
    val groupDescription: String = "",
    val statusDescription: String = "",
    val lastMessage: String = "",
    val isGroup: Int? = null,
    val isDeleted: Int? = null
)
