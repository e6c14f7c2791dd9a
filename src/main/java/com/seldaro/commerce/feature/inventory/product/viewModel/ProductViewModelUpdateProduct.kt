/*
 * Emits the updated product, replaces the first product with its ID in a copy of allProducts, then
 * sends that copy to both list emitters.
 */
package com.seldaro.commerce.feature.inventory.product.viewModel

import com.seldaro.core.feature.product.model.Product

internal suspend fun ProductViewModel.updateProductEmit(updatedProduct: Product) {
    this.repository.emitNewProductState(updatedProduct)
    val list = this.repository.allProducts.value.toMutableList()
    val index = list.indexOfFirst { it.id == updatedProduct.id }
    // If no ID matches, the index is -1 and the copy is sent unchanged.
    if (index >= 0) {
        list[index] = updatedProduct
    }
    this.repository.emitAllProductsState(list)
    this.repository.emitProductsState(list)
}
