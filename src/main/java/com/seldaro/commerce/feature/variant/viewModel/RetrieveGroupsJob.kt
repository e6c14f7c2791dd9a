/*
 * Requests variant groups; when the callback gets a non-empty payload, a coroutine in the model's
 * scope emits it, otherwise it is only logged.
 */
package com.seldaro.commerce.feature.variant.viewModel

import com.seldaro.commerce.feature.variant.network.ProductVariantNetwork
import com.seldaro.core.feature.variant.network.RetrieveVariantGroupRequest
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.launch

internal suspend fun runRetrieveGroups(request: RetrieveVariantGroupRequest, model: ProductVariantViewModel) {
    ProductVariantNetwork.shared().retrieveGroups(request) { response ->
        if (response?.payload.isNullOrEmpty()) {
            SeldaroLogger.e("ProductVariantViewModel", "retrieveGroups: null or empty payload")
        } else {
            // Reached only with a non-null response, so the non-null assertion in
            // emitRetrievedGroups holds.
            model.scope.launch {
                emitRetrievedGroups(model, response)
            }
        }
    }
}
