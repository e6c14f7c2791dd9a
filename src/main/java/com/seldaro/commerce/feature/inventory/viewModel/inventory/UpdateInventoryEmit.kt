/*
 * Replaces the inventory with a matching id in the repository's current list, keeps the others,
 * and emits the new list.
 */
package com.seldaro.commerce.feature.inventory.viewModel.inventory

import com.seldaro.core.feature.inventory.inventory.model.Inventory

internal suspend fun InventoryViewModel.emitUpdatedInventories(updatedInventory: Inventory) {
    val updatedList = repository.allInventories.value.map { inventory ->
        if (inventory.id == updatedInventory.id) updatedInventory else inventory
    }
    repository.emitAllInventoriesState(updatedList)
}
