package com.seldaro.commerce.feature.inventory.product.viewModel

import com.seldaro.core.feature.product.model.Product

internal suspend fun loadMorePublishJob(model: ProductViewModel, payload: List<Product>) {
    // Append only the products whose ids are not already present, then publish to both states
    val newProducts = model.repository.allProducts.value
    val newProductsId = newProducts.map { it.id }.toHashSet()
    // Existing items keep their order and new ones follow in payload order; a page of only known
    // ids changes nothing.
    val updated = newProducts.toMutableList().apply { addAll(payload.filter { it.id !in newProductsId }) }
    model.repository.emitAllProductsState(updated)
    model.repository.emitProductsState(updated)
}
