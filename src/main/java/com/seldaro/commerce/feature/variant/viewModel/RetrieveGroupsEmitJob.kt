/*
 * Emits the response payload as the repository's group list; a null response throws.
 */
package com.seldaro.commerce.feature.variant.viewModel

import com.seldaro.core.feature.variant.network.RetrieveVariantGroupResponse

internal suspend fun emitRetrievedGroups(
    model: ProductVariantViewModel,
    response: RetrieveVariantGroupResponse?
) {
    model.repository.emitAllGroupsState(response!!.payload)
}
