/*
 * Filters the given products by category ID and sends the result to both emitAllProductsState and
 * emitProductsState.
 */
package com.seldaro.commerce.feature.inventory.product.viewModel

import com.seldaro.core.feature.product.model.Product

internal suspend fun ProductViewModel.loadProductForCategoryEmit(data: List<Product>, categoryId: String) {
    val list = this.handler.filterByCategory(data, categoryId)
    this.repository.emitAllProductsState(list)
    this.repository.emitProductsState(list)
}
