package com.seldaro.commerce.feature.inventory.viewModel.inventory

import com.seldaro.core.feature.inventory.inventory.model.Inventory

/**
 * Emits search query results: emits filtered items to repository.
 *
 * Performs:
 * - Sets product inventory state with filtered results
 *
 * @property model InventoryViewModel instance
 * @property filteredItems Filtered list of Inventory items
 */
internal class SearchQueryEmit(
    private val model: InventoryViewModel,
    private val filteredItems: List<Inventory>,
) {
    /**
     * Executes the use case
     */
    suspend fun execute() {
        // This overwrites the same product inventory state the storage load sets. The lowest and
        // highest price states are left unchanged.
        model.repository.emitProductInventoryState(filteredItems)
    }
}
