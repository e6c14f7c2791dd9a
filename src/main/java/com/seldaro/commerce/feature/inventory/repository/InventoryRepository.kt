/*
 * Keeps inventory state in seven StateFlows: the search query, all inventories, the product
 * inventory list, and four nullable products for lowest, highest, min and max price. Each has a
 * private mutable flow, a public read-only view and an internal suspend emit function, so only
 * module code changes state. clear restores every flow to its starting value.
 */
package com.seldaro.commerce.feature.inventory.repository

import com.seldaro.core.feature.inventory.inventory.model.Inventory
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class InventoryRepository {
    /**
     * The query starts as an empty string, and clear returns it to that same value.
     */
    private val _searchQueryState = MutableStateFlow("")
    private val _allInventoriesState = MutableStateFlow<List<Inventory>>(mutableListOf())

    private val _productInventoryState = MutableStateFlow<List<Inventory>>(mutableListOf())
    private val _lowestPriceProductState = MutableStateFlow<Inventory?>(null)
    private val _highestPriceProductState = MutableStateFlow<Inventory?>(null)
    private val _minPriceProductState = MutableStateFlow<Inventory?>(null)
    private val _maxPriceProductState = MutableStateFlow<Inventory?>(null)

    val searchQuery: StateFlow<String> = _searchQueryState
    val allInventories: StateFlow<List<Inventory>> = _allInventoriesState
    val productInventory: StateFlow<List<Inventory>> = _productInventoryState
    val lowestPriceProduct: StateFlow<Inventory?> = _lowestPriceProductState
    val highestPriceProduct: StateFlow<Inventory?> = _highestPriceProductState
    val minPriceProduct: StateFlow<Inventory?> = _minPriceProductState
    val maxPriceProduct: StateFlow<Inventory?> = _maxPriceProductState

    /**
     * StateFlow ignores a value equal to the current one, so emitting the same query or an equal
     * list again does not re-trigger collectors.
     */
    internal suspend fun emitSearchQueryState(value: String) = _searchQueryState.emit(value)
    internal suspend fun emitAllInventoriesState(value: List<Inventory>) =
        _allInventoriesState.emit(value)

    internal suspend fun emitProductInventoryState(value: List<Inventory>) =
        _productInventoryState.emit(value)

    internal suspend fun emitLowestPriceProductState(value: Inventory?) =
        _lowestPriceProductState.emit(value)

    internal suspend fun emitHighestPriceProductState(value: Inventory?) =
        _highestPriceProductState.emit(value)

    internal suspend fun emitMinPriceProductState(value: Inventory?) =
        _minPriceProductState.emit(value)

    internal suspend fun emitMaxPriceProductState(value: Inventory?) =
        _maxPriceProductState.emit(value)

    // Utility method to clear the repository state
    fun clear() {
        // Resets by assigning value directly, so clear does not suspend. The lists become empty
        // and the four products null, matching their initial state.
        _searchQueryState.value = ""
        _allInventoriesState.value = listOf()
        _productInventoryState.value = listOf()
        _lowestPriceProductState.value = null
        _highestPriceProductState.value = null
        _minPriceProductState.value = null
        _maxPriceProductState.value = null
    }
}
