/*
 * Sends a variant-group update through the shared network client and turns its callback response
 * into a Boolean completion. A missing payload or id gives false, and anything else goes to
 * emitUpdatedGroup on scope.
 */
package com.seldaro.commerce.feature.variant.viewModel

import com.seldaro.commerce.feature.variant.network.ProductVariantNetwork
import com.seldaro.core.feature.variant.network.UpdateVariantGroupRequest
import com.seldaro.core.feature.variant.network.UpdateVariantGroupResponse
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.launch

internal suspend fun ProductVariantViewModel.updateGroup(
    request: UpdateVariantGroupRequest,
    completion: (Boolean) -> Unit
) {
    ProductVariantNetwork.shared().updateGroup(request) { response ->
        onGroupUpdated(completion, response)
    }
}

private fun ProductVariantViewModel.onGroupUpdated(
    completion: (Boolean) -> Unit,
    response: UpdateVariantGroupResponse?
) {
    // Loading stops before any check, so it ends on success and on every failure path.
    stopLoading()
    val value = response?.payload ?: run {
        SeldaroLogger.e("ProductVariantViewModel", "updateGroup: null response or payload")
        completion(false)
        return
    }

    // A payload whose id is null or "" counts as a failure, like a missing payload.
    if (value.id.isNullOrEmpty()) {
        SeldaroLogger.e("ProductVariantViewModel", "updateGroup: null response or payload")
        completion(false)
        return
    }

    scope.launch { emitUpdatedGroup(this@onGroupUpdated, completion, value) }
}
