/*
 * Registers one shared CurrencyNetwork with Koin, so every request for ICurrencyNetwork receives
 * that same instance.
 */
package com.seldaro.core.feature.currency.di

import com.seldaro.core.feature.currency.network.CurrencyNetwork
import com.seldaro.core.feature.currency.network.ICurrencyNetwork
import org.koin.dsl.bind
import org.koin.dsl.module

val currencyModule = module {
    single { CurrencyNetwork() } bind ICurrencyNetwork::class
}
