/*
 * Sends a product-variant update through the shared network client and maps its callback response
 * to a Boolean completion. A missing payload or id gives false, and anything else goes to
 * launchUpdatedVariant on scope.
 */
package com.seldaro.commerce.feature.variant.viewModel

import com.seldaro.commerce.feature.variant.network.ProductVariantNetwork
import com.seldaro.core.feature.variant.network.UpdateProductVariantRequest
import com.seldaro.core.feature.variant.network.UpdateProductVariantResponse
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.launch

internal suspend fun ProductVariantViewModel.updateVariant(
    request: UpdateProductVariantRequest,
    completion: (Boolean) -> Unit
) {
    ProductVariantNetwork.shared().updateVariant(request) { response ->
        onVariantUpdated(completion, response)
    }
}

private fun ProductVariantViewModel.onVariantUpdated(
    completion: (Boolean) -> Unit,
    response: UpdateProductVariantResponse?
) {
    // Loading stops first, so it ends on both success and failure.
    stopLoading()
    val value = response?.payload ?: run {
        SeldaroLogger.e("ProductVariantViewModel", "updateVariant: null response or payload")
        completion(false)
        return
    }

    if (value.id.isNullOrEmpty()) {
        SeldaroLogger.e("ProductVariantViewModel", "updateVariant: null response or payload")
        completion(false)
        return
    }

    // On success, completion is not called here; launchUpdatedVariant calls it with true.
    scope.launch { launchUpdatedVariant(completion, value) }
}
