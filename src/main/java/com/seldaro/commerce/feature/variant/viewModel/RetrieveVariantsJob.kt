/*
 * Requests variants; when the callback gets a non-empty payload, a coroutine in the model's scope
 * emits it, otherwise it is only logged.
 */
package com.seldaro.commerce.feature.variant.viewModel

import com.seldaro.commerce.feature.variant.network.ProductVariantNetwork
import com.seldaro.core.feature.variant.network.RetrieveProductVariantRequest
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.launch

internal suspend fun runRetrieveVariants(request: RetrieveProductVariantRequest, model: ProductVariantViewModel) {
    ProductVariantNetwork.shared().retrieveVariants(request) { response ->
        if (response?.payload.isNullOrEmpty()) {
            SeldaroLogger.e("ProductVariantViewModel", "retrieveVariants: null or empty payload")
        } else {
            // Reached only with a non-null response, so the non-null assertion in
            // emitRetrievedVariants holds.
            model.scope.launch {
                emitRetrievedVariants(model, response)
            }
        }
    }
}
