/*
 * Emits the repository's variant list minus every entry whose id matches, then invokes completion.
 */
package com.seldaro.commerce.feature.variant.viewModel

internal suspend fun emitVariantsWithoutDeleted(
    model: ProductVariantViewModel,
    completion: () -> Unit,
    id: String
) {
    val updated = model.repository.allVariants.value.filter { it.id != id }
    model.repository.emitAllVariantsState(updated)
    completion()
}
