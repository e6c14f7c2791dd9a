/*
 * Serializable request holding user, conversation and last sync date, plus three optional fields
 * defaulting to null, which kotlinx.serialization leaves out of the output unless encodeDefaults
 * is enabled.
 */
package com.seldaro.core.feature.chat.message.network

import kotlinx.serialization.Serializable

@Serializable
data class FetchMessageRequest(
    val userId: String,
    val conversationId: String,
    val lastSyncDate: String,
    val beforeMessageId: Long? = null,
    val limit: Int? = null,
    val beforeId: String? = null
)
