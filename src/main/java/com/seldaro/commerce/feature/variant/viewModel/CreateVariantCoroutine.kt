/*
 * Sends a create-variant request. When the response carries a payload with a non-empty id, it
 * appends that variant to the repository's variant list and reports true. Otherwise it logs and
 * reports false. Loading is stopped first on every response.
 */
package com.seldaro.commerce.feature.variant.viewModel

import com.seldaro.commerce.feature.variant.network.ProductVariantNetwork
import com.seldaro.core.feature.variant.network.CreateProductVariantRequest
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.launch

internal class CreateProductVariantCoroutine(
    val request: CreateProductVariantRequest,
    val model: ProductVariantViewModel,
    val completion: (Boolean) -> Unit
) {

    suspend fun execute() {
        ProductVariantNetwork.shared().createVariant(request) { response ->
            model.stopLoading()

            if (response?.payload != null && !response?.payload?.id.isNullOrEmpty()) {
                val payload = response?.payload ?: return@createVariant
                // completion(true) runs only after the grown list has been emitted, inside a
                // coroutine on the model's scope.
                model.scope.launch {
                    // Append the created variant to the in-memory list.
                    val updated = model.repository.allVariants.value.toMutableList()
                    updated.add(payload)
                    model.repository.emitAllVariantsState(updated)

                    completion(true)
                }
            } else {
                SeldaroLogger.e("ProductVariantViewModel", "createVariant: null response or payload")
                completion(false)
            }
        }
    }
}
