/*
 * Replaces the repository's whole inventory state with the given list as passed.
 */
package com.seldaro.commerce.feature.inventory.viewModel.inventory

import com.seldaro.core.feature.inventory.inventory.model.Inventory

suspend fun InventoryViewModel.emitInventoriesFromStorage(data: List<Inventory>) {
    repository.emitAllInventoriesState(data)
}
