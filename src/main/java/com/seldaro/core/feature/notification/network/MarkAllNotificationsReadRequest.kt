/*
 * Serializable request body carrying a user id plus an optional business id.
 */
package com.seldaro.core.feature.notification.network

import kotlinx.serialization.Serializable

@Serializable
data class MarkAllNotificationsReadRequest(
    val userId: String,
    val businessId: String = ""
)
