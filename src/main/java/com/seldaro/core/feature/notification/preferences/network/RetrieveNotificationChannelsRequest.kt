/*
 * Kotlinx-serializable request payload holding a business id and a type that callers may omit.
 */
package com.seldaro.core.feature.notification.preferences.network

import kotlinx.serialization.Serializable

@Serializable
internal data class RetrieveNotificationChannelsRequest(
    val businessId: String,
    val type: String = "",
)
