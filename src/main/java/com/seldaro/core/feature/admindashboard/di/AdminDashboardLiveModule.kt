/*
 * Koin module that registers one shared AdminDashboardLiveNetwork instance, created on its first
 * lookup.
 */
package com.seldaro.core.feature.admindashboard.di

import com.seldaro.core.feature.admindashboard.network.AdminDashboardLiveNetwork
import org.koin.dsl.module

val adminDashboardLiveModule = module {
    single { AdminDashboardLiveNetwork() }
}
