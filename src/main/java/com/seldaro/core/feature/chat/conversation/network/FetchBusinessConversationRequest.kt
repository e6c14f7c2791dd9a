/*
 * Carries a business ID and a last sync date as strings, serializable with kotlinx.serialization.
 */
package com.seldaro.core.feature.chat.conversation.network

import kotlinx.serialization.Serializable

@Serializable
data class FetchBusinessConversationRequest(
    val businessId: String,
    val lastSyncDate: String
)
