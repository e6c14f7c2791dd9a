/*
 * Serializable request naming a user; conversation and last-sync fields may be omitted and default
 * to empty.
 */
package com.seldaro.core.feature.chat.call.network

import kotlinx.serialization.Serializable

@Serializable
data class FetchCallRequest(
    val userId: String,
    val conversationId: String = "",
    val lastSyncDate: String = "",
)
