package com.seldaro.core.di

import com.seldaro.core.app.AppConfig
import com.seldaro.core.app.AppRepository
import com.seldaro.core.app.AppStateHandler
import com.seldaro.core.app.IAppRepository
import com.seldaro.core.app.IAppStateHandler
import com.seldaro.core.constant.ISeldaroConfig
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.forceupdate.ForceUpdateNetwork
import com.seldaro.core.network.socket.ISeldaroSocketClient
import com.seldaro.core.network.socket.SeldaroSocketClient
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * Every definition is a single, so each type resolves to one shared instance per Koin context.
 * SeldaroSDK.init expects this module to register SeldaroConfig.
 */
val coreModule = module {
    single { AppConfig() }
    single { AppRepository() } bind IAppRepository::class
    single { SeldaroConfig() } bind ISeldaroConfig::class
    single { AppStateHandler() } bind IAppStateHandler::class
    // Shared WebSocket client, resolvable through its interface.
    single { SeldaroSocketClient() } bind ISeldaroSocketClient::class
    single { ForceUpdateNetwork() }
}
