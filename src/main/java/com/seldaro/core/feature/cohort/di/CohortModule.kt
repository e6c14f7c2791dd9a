/*
 * Registers one CohortNetwork with Koin, built on first request and shared afterwards.
 */
package com.seldaro.core.feature.cohort.di

import com.seldaro.core.feature.cohort.network.CohortNetwork
import org.koin.dsl.module

val cohortModule = module {
    single { CohortNetwork() }
}
