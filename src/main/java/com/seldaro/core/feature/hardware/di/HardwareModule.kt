/*
 * Registers the platform print service as one shared Koin instance.
 */
package com.seldaro.core.feature.hardware.di

import com.seldaro.core.feature.hardware.print.PlatformPrintService
import com.seldaro.core.feature.hardware.print.createPlatformPrintService
import org.koin.dsl.module

val hardwareModule = module {
    single<PlatformPrintService> { createPlatformPrintService() }
}
