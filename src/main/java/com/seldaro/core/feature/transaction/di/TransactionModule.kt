/*
 * Koin module that provides the transaction feature's network layer.
 */
package com.seldaro.core.feature.transaction.di

import com.seldaro.core.feature.transaction.network.ITransactionNetwork
import com.seldaro.core.feature.transaction.network.TransactionNetwork
import org.koin.dsl.bind
import org.koin.dsl.module

val transactionModule = module {

    // single keeps one shared TransactionNetwork, and bind lets callers resolve it as
    // ITransactionNetwork.
    single { TransactionNetwork() } bind ITransactionNetwork::class

}
