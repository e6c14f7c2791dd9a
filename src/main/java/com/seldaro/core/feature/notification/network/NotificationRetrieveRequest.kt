/*
 * Serializable request body carrying the business and user identifiers, both required because
 * neither has a default.
 */
package com.seldaro.core.feature.notification.network

import kotlinx.serialization.Serializable

@Serializable
data class NotificationRetrieveRequest(
    val businessId: String,
    val userId: String
)
