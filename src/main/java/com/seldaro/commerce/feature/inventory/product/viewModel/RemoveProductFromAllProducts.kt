/*
 * Drops every product whose id matches the given one from a copy of the full list, then publishes
 * the copy as both list states.
 */
package com.seldaro.commerce.feature.inventory.product.viewModel

import com.seldaro.core.feature.product.model.Product

suspend fun ProductViewModel.removeProductFromAllProducts(product: Product) {
    val existingAll: MutableList<Product> = repository.allProducts.value.toMutableList()
    existingAll.removeAll{it.id == product.id}
    repository.emitAllProductsState(value = existingAll)
    repository.emitProductsState(existingAll)
}
