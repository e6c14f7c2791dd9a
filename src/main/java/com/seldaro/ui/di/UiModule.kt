/*
 * Registers ten UI services as Koin singletons, covering navigation, media files, network bundles
 * and push notifications. Each is built with a no-argument constructor, so none receives another
 * through the container.
 */
package com.seldaro.ui.di

import com.seldaro.ui.core.mediaFile.handler.MediaFileHandler
import com.seldaro.ui.core.mediaFile.network.MediaFileNetwork
import com.seldaro.ui.core.mediaFile.repository.MediaFileRepository
import com.seldaro.ui.locale.network.VocabularyBundleNetwork
import com.seldaro.ui.market.network.MarketBundleNetwork
import com.seldaro.ui.media.ImagePicker
import com.seldaro.ui.native_.notifications.PushNotifications
import com.seldaro.ui.navigation.deeplink.DeepLinkHandler
import com.seldaro.ui.navigation.external.ExternalBrowserService
import com.seldaro.ui.navigation.navigator.AppNavigator
import org.koin.dsl.module

val uiModule = module {
    // Koin's single creates one instance on first request and shares it with every later caller.
    single { AppNavigator() }
    single { DeepLinkHandler() }
    single { ExternalBrowserService() }
    single { ImagePicker() }
    single { MediaFileHandler() }
    single { MediaFileNetwork() }
    single { MediaFileRepository() }
    single { MarketBundleNetwork() }
    single { PushNotifications() }
    single { VocabularyBundleNetwork() }
}
