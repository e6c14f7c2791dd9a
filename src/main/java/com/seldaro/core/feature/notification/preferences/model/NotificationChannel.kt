/*
 * Describes one business's notification channel: delivery type, a free-form config string, an
 * active flag and a daily limit, all serializable.
 */
package com.seldaro.core.feature.notification.preferences.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

@Serializable
data class NotificationChannel(
    val businessId: String = "",
    val type: NotificationChannelType = NotificationChannelType.EMAIL,
    val config: String = "",
    val isActive: Boolean = true,
    val dailyLimit: Int = 0
) : BaseDataClass() {
    companion object {
        /**
         * Uses the same defaults as the constructor, except that businessId and type have no
         * defaults here and must be passed.
         */
        fun create(businessId:String, type:NotificationChannelType, config:String="", isActive:Boolean= true, dailyLimit:Int=0): NotificationChannel {
            return NotificationChannel(businessId, type, config, isActive, dailyLimit)
        }
    }
}
