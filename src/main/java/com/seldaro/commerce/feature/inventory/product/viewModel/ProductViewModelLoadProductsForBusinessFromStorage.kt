/*
 * Sends the given product list, unfiltered, to both emitAllProductsState and emitProductsState on
 * the repository.
 */
package com.seldaro.commerce.feature.inventory.product.viewModel

import com.seldaro.core.feature.product.model.Product

internal suspend fun ProductViewModel.loadProductsForBusinessFromStorageEmit(data: List<Product>) {
    this.repository.emitAllProductsState(data)
    this.repository.emitProductsState(data)
}
