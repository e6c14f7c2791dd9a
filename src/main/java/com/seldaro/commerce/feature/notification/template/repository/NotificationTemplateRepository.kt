/*
 * Holds the loaded templates in one MutableStateFlow and exposes it read-only. emitTemplates
 * replaces the whole list, and clear resets it to empty.
 */
package com.seldaro.commerce.feature.notification.template.repository

import com.seldaro.core.feature.notification.template.model.NotificationTemplate
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * In-memory store for notification templates.
 */
class NotificationTemplateRepository : INotificationTemplateRepository {

    private val _templates = MutableStateFlow(listOf<NotificationTemplate>())

    override val templates: StateFlow<List<NotificationTemplate>>
        get() = _templates

    override suspend fun emitTemplates(value: List<NotificationTemplate>) {
        // If the emitted list equals the current one, StateFlow conflates it and collectors are
        // not notified.
        _templates.emit(value)
    }

    /** Clears the template cache. */
    fun clear() {
        _templates.value = emptyList()
    }
}
