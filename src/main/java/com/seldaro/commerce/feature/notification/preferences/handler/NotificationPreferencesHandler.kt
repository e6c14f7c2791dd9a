package com.seldaro.commerce.feature.notification.preferences.handler

import com.seldaro.commerce.feature.notification.preferences.repository.INotificationPreferencesRepository
import com.seldaro.core.handler.DomainHandler

import org.koin.mp.KoinPlatform

/**
 * Validation helpers for the notification preferences domain.
 */
class NotificationPreferencesHandler : DomainHandler<Any>() {

    val repository: INotificationPreferencesRepository =
        KoinPlatform.getKoin().scopeRegistry.rootScope.get()

    /**
     * The match is exact and case-sensitive, so "email" is rejected.
     */
    fun isValidChannelType(type: String): Boolean =
        type in setOf("EMAIL", "SMS", "PUSH", "WHATSAPP", "IN_APP")

    /**
     * Validate HH:mm-formatted quiet-hours values: either both are blank, or
     * both are set and in 24-hour HH:mm format.
     */
    fun isValidQuietHours(start: String, end: String): Boolean {
        if (start.isBlank() && end.isBlank()) return true
        if (start.isBlank() || end.isBlank()) return false
        // Hours must have two digits, 00 to 23, so "7:30" and "24:00" fail. Start need not precede
        // end, so a range past midnight such as 22:00 to 07:00 passes.
        val regex = Regex("^([01]\\d|2[0-3]):[0-5]\\d$")
        return regex.matches(start) && regex.matches(end)
    }

    companion object {
        fun shared(): NotificationPreferencesHandler =
            KoinPlatform.getKoin().scopeRegistry.rootScope.get()
    }
}
