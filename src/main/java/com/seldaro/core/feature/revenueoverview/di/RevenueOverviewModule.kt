/*
 * Koin module that registers one shared RevenueOverviewNetwork instance for injection.
 */
package com.seldaro.core.feature.revenueoverview.di

import com.seldaro.core.feature.revenueoverview.network.RevenueOverviewNetwork
import org.koin.dsl.module

val revenueOverviewModule = module {
    single { RevenueOverviewNetwork() }
}
