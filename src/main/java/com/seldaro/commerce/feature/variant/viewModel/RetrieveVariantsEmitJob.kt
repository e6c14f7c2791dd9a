/*
 * Emits the response payload as the repository's variant list; a null response throws.
 */
package com.seldaro.commerce.feature.variant.viewModel

import com.seldaro.core.feature.variant.network.RetrieveProductVariantResponse

internal suspend fun emitRetrievedVariants(
    model: ProductVariantViewModel,
    response: RetrieveProductVariantResponse?
) {
    model.repository.emitAllVariantsState(response!!.payload)
}
