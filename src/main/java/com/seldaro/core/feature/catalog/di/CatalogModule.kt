/*
 * Registers one shared CatalogNetwork instance with Koin, which can be injected either as
 * CatalogNetwork or through its ICatalogNetwork interface.
 */
package com.seldaro.core.feature.catalog.di

import com.seldaro.core.feature.catalog.network.CatalogNetwork
import com.seldaro.core.feature.catalog.network.ICatalogNetwork
import org.koin.dsl.bind
import org.koin.dsl.module

val catalogModule = module {
    single {
        CatalogNetwork()
    } bind ICatalogNetwork::class
}
