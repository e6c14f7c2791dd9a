/*
 * Koin module that provides the feature catalog network client.
 */
package com.seldaro.core.feature.featurecatalog.di

import com.seldaro.core.feature.featurecatalog.network.FeatureCatalogNetwork
import org.koin.core.module.Module
import org.koin.dsl.module

val featureCatalogModule: Module = module {
    // single makes Koin share one instance, created lazily on first request.
    single { FeatureCatalogNetwork() }
}
