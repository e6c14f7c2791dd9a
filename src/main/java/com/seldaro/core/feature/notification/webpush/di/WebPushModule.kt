/*
 * Koin module that registers the web push network client for injection.
 */
package com.seldaro.core.feature.notification.webpush.di

import com.seldaro.core.feature.notification.webpush.network.IWebPushNetwork
import com.seldaro.core.feature.notification.webpush.network.WebPushNetwork
import org.koin.dsl.bind
import org.koin.dsl.module

val webPushModule = module {
    // single keeps one shared WebPushNetwork instance, and bind lets callers resolve it as
    // IWebPushNetwork.
    single { WebPushNetwork() } bind IWebPushNetwork::class
}
