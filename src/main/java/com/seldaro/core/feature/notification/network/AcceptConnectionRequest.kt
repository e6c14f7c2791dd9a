/*
 * Serializable request body carrying business and user IDs with a required Notification payload;
 * no field has a default.
 */
package com.seldaro.core.feature.notification.network

import com.seldaro.core.feature.notification.model.Notification
import kotlinx.serialization.Serializable

@Serializable
data class AcceptConnectionRequest(
    val businessId: String,
    val userId: String,
    val payload: Notification
)
