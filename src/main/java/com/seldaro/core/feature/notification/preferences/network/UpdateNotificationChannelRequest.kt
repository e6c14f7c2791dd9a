/*
 * Holds the serializable fields for updating one notification channel, where only id and
 * businessId have no default.
 */
package com.seldaro.core.feature.notification.preferences.network

import com.seldaro.core.feature.notification.preferences.model.NotificationChannelType
import com.seldaro.core.util.getCurrentDateTimeInISO
import kotlinx.serialization.Serializable

/**
 * The updatedAt default is evaluated at each construction, so every instance records the time it
 * was built, not when it is serialized.
 */
@Serializable
data class UpdateNotificationChannelRequest(
    val id: String,
    val businessId: String,
    val type: NotificationChannelType = NotificationChannelType.EMAIL,
    val config: String = "",
    val isActive: Boolean? = null,
    val dailyLimit: Int? = null,
    val updatedAt: String = getCurrentDateTimeInISO()
)
