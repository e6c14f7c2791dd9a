/*
 * Sends a delete-group request. When the response status is exactly "SUCCESS", it drops the group
 * matching id from the repository's group list and then calls completion. Loading is stopped on
 * every response.
 */
package com.seldaro.commerce.feature.variant.viewModel

import com.seldaro.commerce.feature.variant.network.ProductVariantNetwork
import com.seldaro.core.feature.variant.network.DeleteVariantGroupRequest
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.launch

internal class DeleteVariantGroupCoroutine(
    val request: DeleteVariantGroupRequest,
    val model: ProductVariantViewModel,
    val completion: () -> Unit
    ,
    val id: String
) {

    suspend fun execute() {
        ProductVariantNetwork.shared().deleteGroup(request) { response ->
            model.stopLoading()

            if (response?.status == "SUCCESS") {
                model.scope.launch {
                    // Remove the deleted group from the in-memory state.
                    val filtered = model.repository.allGroups.value.filter { it.id != id }
                    // filter drops every group with that id, including duplicates. An id not in
                    // the list emits an unchanged copy.
                    model.repository.emitAllGroupsState(filtered)
                    completion()
                }
            } else {
                // On this path only a log is written and completion is not called.
                SeldaroLogger.e("ProductVariantViewModel", "deleteGroup: null response or failed status")
            }
        }
    }
}
