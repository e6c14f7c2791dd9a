/*
 * Koin module providing one shared MediaNetwork and one shared MediaHandler.
 */
package com.seldaro.media.di

import com.seldaro.media.MediaHandler
import com.seldaro.media.network.MediaNetwork
import org.koin.dsl.module

val mediaModule = module {
    single { MediaNetwork() }
    single { MediaHandler() }
}
