/*
 * Registers one shared WalletNetwork instance in Koin, resolvable as WalletNetwork or as
 * IWalletNetwork.
 */
package com.seldaro.core.feature.wallet.di

import com.seldaro.core.feature.wallet.network.IWalletNetwork
import com.seldaro.core.feature.wallet.network.WalletNetwork
import org.koin.dsl.bind
import org.koin.dsl.module

val walletModule = module {
    single { WalletNetwork() } bind IWalletNetwork::class
}
