/*
 * Serializable body holding sender and recipient user and business ids, plus a name string.
 */
package com.seldaro.core.feature.notification.network

import kotlinx.serialization.Serializable

@Serializable
data class NotificationCreateRequest(
    val fromUserId: String,
    val fromBusinessId: String,
    val toUserId: String,
    val toBusinessId: String,
    val name:String
)
