package com.seldaro.commerce.feature.inventory.viewModel.inventory

import com.seldaro.core.feature.inventory.inventory.model.Inventory

/**
 * Emits product inventory state: emits data to repository and updates price states.
 *
 * Performs:
 * - Sets product inventory state in repository
 * - Updates lowest price product state (first item)
 * - Updates highest price product state (last item)
 *
 * @property model InventoryViewModel instance
 * @property data List of Inventory objects to emit
 */
internal class LoadProductInventoryFromStorageEmit(
    private val model: InventoryViewModel,
    private val data: List<Inventory>,
) {
    /**
     * Executes the use case
     */
    suspend fun execute() {
        model.repository.emitProductInventoryState(data)
        // First and last are taken as lowest and highest price, so data must already be in
        // ascending price order, since nothing sorts it here. An empty list emits null for both,
        // and a single item fills both.
        val lowestPriceItem = data.firstOrNull()
        val highestPriceItem = data.lastOrNull()
        model.repository.emitLowestPriceProductState(lowestPriceItem)
        model.repository.emitHighestPriceProductState(highestPriceItem)
    }
}
