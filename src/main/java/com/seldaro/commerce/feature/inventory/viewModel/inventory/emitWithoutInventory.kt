/*
 * Publishes the current inventories without any entry whose id matches; with no match the list is
 * republished as it was.
 */
package com.seldaro.commerce.feature.inventory.viewModel.inventory

suspend fun InventoryViewModel.emitWithoutInventory(id: String) {
    val updated = repository.allInventories.value.filter { it.id != id }
    repository.emitAllInventoriesState(updated)
}
