/*
 * Serializable pair of business id and last sync date; both are required because neither has a
 * default.
 */
package com.seldaro.core.feature.chat.message.network

import kotlinx.serialization.Serializable

@Serializable
data class FetchBusinessMessageRequest(
    val businessId: String,
    val lastSyncDate: String
)
