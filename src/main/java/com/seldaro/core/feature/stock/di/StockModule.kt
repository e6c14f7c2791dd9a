/*
 * Koin module, not created at start, wiring the stock movement network.
 */
package com.seldaro.core.feature.stock.di

import com.seldaro.core.feature.stock.network.IStockMovementNetwork
import com.seldaro.core.feature.stock.network.StockMovementNetwork
import org.koin.dsl.bind
import org.koin.dsl.module

val stockModule = module(createdAtStart = false) {

    // One shared StockMovementNetwork, resolvable through IStockMovementNetwork.
    single { StockMovementNetwork() } bind IStockMovementNetwork::class

}
