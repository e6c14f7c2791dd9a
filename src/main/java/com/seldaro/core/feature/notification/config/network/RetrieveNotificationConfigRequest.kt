/*
 * Serializable request payload naming a business, with an optional provider value.
 */
package com.seldaro.core.feature.notification.config.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveNotificationConfigRequest(
    val businessId: String,
    val provider: String = ""
)
