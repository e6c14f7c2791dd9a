/*
 * Prepends the product to a copy of the repository's full list, publishes that copy as both list
 * states, then emits the product alone.
 */
package com.seldaro.commerce.feature.inventory.product.viewModel

import com.seldaro.core.feature.product.model.Product

suspend fun ProductViewModel.addProductToAllProducts(product: Product) {
    val existingAll: MutableList<Product> = repository.allProducts.value.toMutableList()
    existingAll.add(index = 0, element = product)
    repository.emitAllProductsState(value = existingAll)
    repository.emitProductsState(existingAll)

    repository.emitNewProductState(product)
}
