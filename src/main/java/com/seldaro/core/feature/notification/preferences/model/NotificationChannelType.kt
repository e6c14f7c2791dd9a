/*
 * Lists the five delivery kinds a notification channel can use.
 */
package com.seldaro.core.feature.notification.preferences.model

import kotlinx.serialization.Serializable

@Serializable
enum class NotificationChannelType { EMAIL, SMS, PUSH, WHATSAPP, IN_APP }
