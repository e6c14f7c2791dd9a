package com.seldaro.commerce.feature.inventory.product.viewModel

import com.seldaro.core.feature.product.model.Product

/**
 * Every entry sharing the product's id is removed; an unknown id republishes the list unchanged.
 */
internal suspend fun deleteProductPublishJob(model: ProductViewModel, product: Product) {
    // Drop the deleted product from the current list and publish the result to both states
    val newDeleteList = model.repository.allProducts.value.toMutableList().apply { removeAll { it.id == product.id } }
    model.repository.emitAllProductsState(newDeleteList)
    model.repository.emitProductsState(newDeleteList)
}
