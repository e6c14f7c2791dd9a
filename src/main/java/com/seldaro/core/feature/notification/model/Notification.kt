/*
 * Describes one notification record as a kotlinx-serializable data class, with a default for every
 * field so that decoding tolerates missing keys.
 */
package com.seldaro.core.feature.notification.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * The payload alone is nullable and defaults to null, strings default to empty, and the sent, read
 * and deleted states are Int fields defaulting to zero.
 */
@Serializable
data class Notification(
    val userId: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val fcmToken: String = "",
    val emailId: String = "",
    val title: String = "",
    val message: String = "",
    val payload: NotificationPayload? = null,
    val notificationType: String = "",
    val deviceId: String = "",
    val image: String = "",
    val isSent: Int = 0,
    val isRead: Int = 0,
    val isDeleted: Int = 0
) : BaseDataClass()
