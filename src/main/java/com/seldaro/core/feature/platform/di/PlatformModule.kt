package com.seldaro.core.feature.platform.di

import com.seldaro.core.feature.platform.network.PlatformAuthConfigNetwork
import com.seldaro.core.feature.platform.network.PlatformProfileNetwork
import com.seldaro.core.feature.platform.registry.PlatformService
import org.koin.dsl.module

val platformModule = module {
    // Created eagerly so the profile loader is registered with PlatformService at startup
    single(createdAtStart = true) {
        val network = PlatformProfileNetwork()
        // The lambda captures this same instance, so PlatformService and Koin consumers share one
        // PlatformProfileNetwork.
        PlatformService.profileLoader = { slug -> network.fetch(slug) }
        network
    }
    single { PlatformAuthConfigNetwork() }
}
