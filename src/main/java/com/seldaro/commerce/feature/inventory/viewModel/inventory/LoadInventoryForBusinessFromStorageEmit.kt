package com.seldaro.commerce.feature.inventory.viewModel.inventory

import com.seldaro.core.feature.inventory.inventory.model.Inventory

/**
 * Emits all inventories state: emits data to repository.
 *
 * Performs:
 * - Sets all inventories state in repository
 *
 * @property model InventoryViewModel instance
 * @property data List of Inventory objects to emit
 */
internal class LoadInventoryForBusinessFromStorageEmit(
    private val model: InventoryViewModel,
    private val data: List<Inventory>,
) {
    /**
     * Executes the use case
     */
    suspend fun execute() {
        // This replaces the all-inventories state with the list as given. An empty list is emitted
        // as-is, not skipped.
        model.repository.emitAllInventoriesState(data)
    }
}
