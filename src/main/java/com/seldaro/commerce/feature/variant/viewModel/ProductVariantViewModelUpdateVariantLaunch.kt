/*
 * Writes an updated variant into the repository's cached variant list, then calls
 * completion(true).
 */
package com.seldaro.commerce.feature.variant.viewModel

import com.seldaro.core.feature.variant.model.ProductVariant

internal suspend fun ProductVariantViewModel.launchUpdatedVariant(
    completion: (Boolean) -> Unit,
    updated: ProductVariant
) {
    applyUpdatedVariant(completion, updated)
}

private suspend fun ProductVariantViewModel.applyUpdatedVariant(
    completion: (Boolean) -> Unit,
    updated: ProductVariant
) {
    val current = repository.allVariants.value
    // Replace the variant with the same id in the cached list
    val newList = current.map { if (it.id == updated.id) updated else it }
    // Order and size are kept: [A(1), B(2)] with B'(2) becomes [A, B']; an unknown id changes
    // nothing.
    repository.emitAllVariantsState(newList)
    completion(true)
}
