package com.seldaro.commerce.feature.notification.template.repository

import com.seldaro.core.feature.notification.template.model.NotificationTemplate
import kotlinx.coroutines.flow.StateFlow

/**
 * Stateful repository for notification template data.
 */
interface INotificationTemplateRepository {
    /**
     * List of loaded notification templates.
     */
    val templates: StateFlow<List<NotificationTemplate>>

    /**
     * Emits a new list of templates.
     */
    suspend fun emitTemplates(value: List<NotificationTemplate>)
}
