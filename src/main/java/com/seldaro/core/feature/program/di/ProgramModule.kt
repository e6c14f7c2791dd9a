/*
 * Registers one shared ProgramNetwork with Koin, so it can be resolved either by its own type or
 * as IProgramNetwork.
 */
package com.seldaro.core.feature.program.di

import com.seldaro.core.feature.program.network.IProgramNetwork
import com.seldaro.core.feature.program.network.ProgramNetwork
import org.koin.core.module.Module
import org.koin.dsl.bind
import org.koin.dsl.module

val programModule: Module = module {
    single { ProgramNetwork() } bind IProgramNetwork::class
}
