/*
 * Serializable request naming the configuration id and owning businessId to delete.
 */
package com.seldaro.core.feature.notification.config.network

import kotlinx.serialization.Serializable

@Serializable
data class DeleteNotificationConfigRequest(
    val id: String,
    val businessId: String
)
