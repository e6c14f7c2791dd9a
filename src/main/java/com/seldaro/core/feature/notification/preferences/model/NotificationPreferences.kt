package com.seldaro.core.feature.notification.preferences.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Notification preferences entity for storing user notification settings.
 * 
 * This entity represents the notification preferences for a specific user,
 * including channel preferences, category settings, and timing controls.
 * 
 * @property userId The ID of the user this preference belongs to
 * @property emailEnabled Whether email notifications are enabled
 * @property smsEnabled Whether SMS notifications are enabled
 * @property pushEnabled Whether push notifications are enabled
 * @property inAppEnabled Whether in-app notifications are enabled
 * @property categories Notification categories mapped to whether they are enabled
 * @property quietHoursStart Start time for quiet hours
 * @property quietHoursEnd End time for quiet hours
 * @property language Preferred language code for notifications
 */
@Serializable
data class NotificationPreferences(
    val userId: String = "",
    val emailEnabled: Boolean = true,
    val smsEnabled: Boolean = true,
    val pushEnabled: Boolean = true,
    val inAppEnabled: Boolean = true,
    val categories: Map<String, Boolean> = emptyMap(),
    val quietHoursStart: String = "",
    val quietHoursEnd: String = "",
    val language: String = "en",
) : BaseDataClass() {
   companion object{
       /**
        * Unlike the primary constructor, this factory requires userId. Every other default matches
        * the constructor's default.
        */
       fun create(
            userId: String,
            emailEnabled: Boolean = true,
            smsEnabled: Boolean = true,
            pushEnabled: Boolean = true,
            inAppEnabled: Boolean = true,
            categories: Map<String, Boolean> = emptyMap(),
            quietHoursStart: String = "",
            quietHoursEnd: String = "",
            language: String = "en",
        ):NotificationPreferences{
           // Arguments are passed by position, so they must follow the constructor's property
           // order. Reordering those properties would silently swap values of the same type, such
           // as the four channel flags or the two quiet-hours strings, without a compile error.
           return NotificationPreferences(
               userId, emailEnabled, smsEnabled, pushEnabled, inAppEnabled, categories, quietHoursStart, quietHoursEnd, language
           )
       }
   }
}
