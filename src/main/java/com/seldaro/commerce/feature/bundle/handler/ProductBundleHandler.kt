/*
 * Supplies the product bundle handler, which resolves its repository from Koin's root scope and
 * holds an optional callback for new bundles.
 */
package com.seldaro.commerce.feature.bundle.handler

import com.seldaro.commerce.feature.bundle.repository.ProductBundleRepository
import com.seldaro.commerce.feature.bundle.viewModel.ProductBundleViewModel
import com.seldaro.core.feature.bundle.model.ProductBundle
import com.seldaro.core.handler.DomainHandler
import org.koin.mp.KoinPlatform

/**
 * Handler - ProductBundle business logic: a [DomainHandler] wrapping [ProductBundleRepository]
 * and exposing the shared instance.
 */
class ProductBundleHandler : DomainHandler<ProductBundleViewModel>() {
    companion object {
        /**
         * Resolves from the root scope with no qualifier or parameters, so the instance returned
         * depends on how Koin registers the handler.
         */
        fun shared(): ProductBundleHandler = KoinPlatform.getKoin().scopeRegistry.rootScope
            .get(ProductBundleHandler::class, null, null)
    }

    /**
     * Looked up once, when the handler is constructed.
     */
    val repository: ProductBundleRepository = KoinPlatform.getKoin().scopeRegistry.rootScope
        .get(ProductBundleRepository::class, null, null)

    var onCreateNew: ((ProductBundle) -> Unit)? = null
}
