/*
 * Defines a Koin module that supplies one shared AdminPreferenceNetwork, created lazily on first
 * request.
 */
package com.seldaro.core.feature.adminpreferences.di

import com.seldaro.core.feature.adminpreferences.network.AdminPreferenceNetwork
import org.koin.core.module.Module
import org.koin.dsl.module

val adminPreferenceModule: Module = module {
    single { AdminPreferenceNetwork() }
}
