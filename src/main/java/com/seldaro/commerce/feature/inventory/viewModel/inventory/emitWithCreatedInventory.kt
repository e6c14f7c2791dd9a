/*
 * Publishes the repository's current inventories with a newly created inventory added to them.
 */
package com.seldaro.commerce.feature.inventory.viewModel.inventory

import com.seldaro.core.feature.inventory.inventory.model.Inventory

suspend fun InventoryViewModel.emitWithCreatedInventory(createdInventory: Inventory) {
    val currentInventories = repository.allInventories.value.toMutableList()
    // Index 0 puts the newest inventory first.
    currentInventories.add(0, createdInventory)
    repository.emitAllInventoriesState(currentInventories)
}
