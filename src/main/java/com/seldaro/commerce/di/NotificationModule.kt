/*
 * Registers one lazily created Koin singleton per alert, notification, template, preferences and
 * webhook class. Network classes, and the template and webhook repositories, are also bound to
 * their interfaces, so injecting by interface gets the same instance. The four repositories are
 * wrapped with clearOnTenantSwitch, which subscribes the new instance to tenant-switch broadcasts
 * and calls its clear() when the app id changes.
 */
package com.seldaro.commerce.di

import com.seldaro.commerce.feature.alert.handler.AlertHandler
import com.seldaro.commerce.feature.alert.repository.AlertRepository
import com.seldaro.commerce.feature.notification.config.network.INotificationConfigNetwork
import com.seldaro.commerce.feature.notification.config.network.NotificationConfigNetwork
import com.seldaro.commerce.feature.notification.handler.NotificationConnectionHandler
import com.seldaro.commerce.feature.notification.network.INotificationNetwork
import com.seldaro.commerce.feature.notification.network.NotificationNetwork
import com.seldaro.commerce.feature.notification.preferences.handler.NotificationPreferencesHandler
import com.seldaro.commerce.feature.notification.preferences.network.INotificationPreferencesNetwork
import com.seldaro.commerce.feature.notification.preferences.network.NotificationPreferencesNetwork
import com.seldaro.commerce.feature.notification.repository.NotificationRepository
import com.seldaro.commerce.feature.notification.template.handler.NotificationTemplateHandler
import com.seldaro.commerce.feature.notification.template.network.INotificationTemplateNetwork
import com.seldaro.commerce.feature.notification.template.network.NotificationTemplateNetwork
import com.seldaro.commerce.feature.notification.template.repository.INotificationTemplateRepository
import com.seldaro.commerce.feature.notification.template.repository.NotificationTemplateRepository
import com.seldaro.commerce.feature.webhook.handler.WebhookHandler
import com.seldaro.commerce.feature.webhook.network.IWebhookNetwork
import com.seldaro.commerce.feature.webhook.network.WebhookNetwork
import com.seldaro.commerce.feature.webhook.repository.IWebhookRepository
import com.seldaro.commerce.feature.webhook.repository.WebhookRepository

import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * Koin module wiring the notification feature layers.
 *
 * Holds repository/handler singletons.
 */
val notificationModule = module {
    single { AlertHandler() }
    // Because Koin creates a single on first request, the app id that later broadcasts are
    // compared with is the one current when the repository was first injected, not when the module
    // loaded.
    single { AlertRepository().clearOnTenantSwitch { clear() } }

    single { NotificationConnectionHandler() }
    single { NotificationRepository().clearOnTenantSwitch { clear() } }
    // The bind makes get<INotificationNetwork>() return this same NotificationNetwork singleton
    // rather than a second instance.
    single { NotificationNetwork() } bind INotificationNetwork::class
    single { NotificationConfigNetwork() } bind INotificationConfigNetwork::class

    single { NotificationTemplateHandler() }
    // The bind applies to the wrapped repository, so code injecting
    // INotificationTemplateRepository receives the instance that gets cleared on tenant switch.
    single { NotificationTemplateRepository().clearOnTenantSwitch { clear() } } bind INotificationTemplateRepository::class
    single { NotificationTemplateNetwork() } bind INotificationTemplateNetwork::class

    single { NotificationPreferencesHandler() }
    single { NotificationPreferencesNetwork() } bind INotificationPreferencesNetwork::class

    // Same pattern as the template repository: the cleared instance is also the one returned for
    // IWebhookRepository.
    single { WebhookRepository().clearOnTenantSwitch { clear() } } bind IWebhookRepository::class
    single { WebhookHandler() }
    single { WebhookNetwork() } bind IWebhookNetwork::class
}
