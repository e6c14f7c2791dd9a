/*
 * Lists the delivery channels a NotificationConfig can select, serialized by constant name.
 */
package com.seldaro.core.feature.notification.config.model

import kotlinx.serialization.Serializable

@Serializable
enum class NotificationProvider {
    FCM,
    SMS,
    EMAIL,
    PUSH,
    WHATSAPP
}
