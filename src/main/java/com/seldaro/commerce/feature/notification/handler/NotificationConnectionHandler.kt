/*
 * A handler for NotificationViewModel that holds a NotificationRepository taken from the global
 * Koin container and an optional callback that receives an OfferBanner. Both shared() and
 * construction depend on Koin already being started.
 */
package com.seldaro.commerce.feature.notification.handler

import com.seldaro.commerce.feature.notification.repository.NotificationRepository
import com.seldaro.commerce.feature.notification.viewModel.NotificationViewModel
import com.seldaro.core.feature.offerBanner.model.OfferBanner
import com.seldaro.core.handler.DomainHandler
import org.koin.mp.KoinPlatform

public class NotificationConnectionHandler : DomainHandler<NotificationViewModel>() {
    public companion object {
        /**
         * Resolves the handler from the global Koin container; Koin throws if no definition for it
         * is registered.
         */
        public fun shared(): NotificationConnectionHandler {
            return KoinPlatform.getKoin().get<NotificationConnectionHandler>()
        }
    }

    public val repository: NotificationRepository

    /**
     * Stays null until a caller assigns it, and nothing in this class invokes it.
     */
    public var onCreateNew: ((OfferBanner) -> Unit)? = null

    init {
        // Resolved during construction, so the repository definition must be registered before the
        // handler is first created.
        repository = KoinPlatform.getKoin().get<NotificationRepository>()
    }
}
