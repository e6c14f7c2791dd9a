/*
 * Sends the delete request; the callback stops loading on every response, then on a SUCCESS status
 * launches a coroutine in the model's scope to drop the variant locally and call completion.
 */
package com.seldaro.commerce.feature.variant.viewModel

import com.seldaro.commerce.feature.variant.network.ProductVariantNetwork
import com.seldaro.core.feature.variant.network.DeleteProductVariantRequest
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.launch

internal suspend fun runDeleteVariant(
    request: DeleteProductVariantRequest,
    model: ProductVariantViewModel,
    completion: () -> Unit,
    id: String
) {
    ProductVariantNetwork.shared().deleteVariant(request) { response ->
        model.stopLoading()
        // A null response or any other status is only logged, and completion is not called.
        if (response?.status == "SUCCESS") {
            model.scope.launch {
                emitVariantsWithoutDeleted(model, completion, id)
            }
        } else {
            SeldaroLogger.e("ProductVariantViewModel", "deleteVariant: null response or failed status")
        }
    }
}
