/*
 * Describes inventory state as seven StateFlows: the search query, two inventory lists and four
 * nullable price-related products. Unlike the other repository interfaces here, it declares a
 * public suspend setter for every flow, so holders of the interface can write state as well as
 * read it.
 */
package com.seldaro.commerce.feature.inventory.repository

import com.seldaro.core.feature.inventory.inventory.model.Inventory
import kotlinx.coroutines.flow.StateFlow

interface IInventoryRepository {
    val searchQuery: StateFlow<String>
    val allInventories: StateFlow<List<Inventory>>
    val productInventory: StateFlow<List<Inventory>>
    val lowestPriceProduct: StateFlow<Inventory?>
    val highestPriceProduct: StateFlow<Inventory?>
    val minPriceProduct: StateFlow<Inventory?>
    val maxPriceProduct: StateFlow<Inventory?>

    suspend fun emitSearchQueryState(value: String)
    suspend fun emitAllInventoriesState(value: List<Inventory>)
    suspend fun emitProductInventoryState(value: List<Inventory>)
    suspend fun emitLowestPriceProductState(value: Inventory?)
    suspend fun emitHighestPriceProductState(value: Inventory?)
    suspend fun emitMinPriceProductState(value: Inventory?)
    suspend fun emitMaxPriceProductState(value: Inventory?)
}
