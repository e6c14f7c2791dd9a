/*
 * Holds one business's serializable notification settings, with the key, secret and server key
 * written through PiiSerializer rather than the default string serializer, and enabled and deleted
 * flags kept as integers.
 */
package com.seldaro.core.feature.notification.config.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.security.PiiSerializer
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding tolerates missing fields: an absent provider becomes
 * FCM, isEnabled 1 and isDeleted 0.
 */
@Serializable
data class NotificationConfig(
    val businessId: String = "",
    val provider: NotificationProvider = NotificationProvider.FCM,
    @Serializable(with = PiiSerializer::class)
    val apiKey: String = "",
    @Serializable(with = PiiSerializer::class)
    val apiSecret: String = "",
    val senderId: String = "",
    @Serializable(with = PiiSerializer::class)
    val serverKey: String = "",
    val configuration: String = "",
    val isEnabled: Int = 1,
    val isDeleted: Int = 0
) : BaseDataClass()
