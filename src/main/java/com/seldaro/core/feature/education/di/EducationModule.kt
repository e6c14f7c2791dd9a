/*
 * Registers a single shared EducationNetwork with Koin, resolvable as itself or through
 * IEducationNetwork.
 */
package com.seldaro.core.feature.education.di

import com.seldaro.core.feature.education.network.EducationNetwork
import com.seldaro.core.feature.education.network.IEducationNetwork
import org.koin.dsl.bind
import org.koin.dsl.module

val educationModule = module {
    single { EducationNetwork() } bind IEducationNetwork::class
}
