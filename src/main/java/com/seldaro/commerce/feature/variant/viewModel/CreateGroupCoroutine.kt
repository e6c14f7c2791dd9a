/*
 * Sends a create-group request. When the response carries a payload with a non-empty id, it
 * appends that group to the repository's group list and reports true. Otherwise it logs and
 * reports false. Loading is stopped first on every response.
 */
package com.seldaro.commerce.feature.variant.viewModel

import com.seldaro.commerce.feature.variant.network.ProductVariantNetwork
import com.seldaro.core.feature.variant.network.CreateVariantGroupRequest
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.launch

internal class CreateVariantGroupCoroutine(
    val request: CreateVariantGroupRequest,
    val model: ProductVariantViewModel,
    val completion: (Boolean) -> Unit
) {

    suspend fun execute() {
        ProductVariantNetwork.shared().createGroup(request) { response ->
            model.stopLoading()

            // A null response, a null payload, and a null or empty id all count as failure.
            if (response?.payload != null && !response?.payload?.id.isNullOrEmpty()) {
                val payload = response?.payload ?: return@createGroup
                model.scope.launch {
                    // Append the created group to the in-memory list.
                    val updated = model.repository.allGroups.value.toMutableList()
                    updated.add(payload)
                    model.repository.emitAllGroupsState(updated)

                    completion(true)
                }
            } else {
                SeldaroLogger.e("ProductVariantViewModel", "createGroup: null response or payload")
                // Failure leaves the group list unchanged.
                completion(false)
            }
        }
    }
}
