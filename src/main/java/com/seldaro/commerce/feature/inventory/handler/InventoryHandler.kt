/*
 * Stock checks and lookups over inventory lists for the inventory view model, with the repository
 * resolved from Koin.
 */
package com.seldaro.commerce.feature.inventory.handler

import com.seldaro.commerce.feature.inventory.repository.InventoryRepository
import com.seldaro.commerce.feature.inventory.viewModel.inventory.InventoryViewModel
import com.seldaro.core.feature.inventory.inventory.model.Inventory
import com.seldaro.core.handler.DomainHandler
import org.koin.mp.KoinPlatform

class InventoryHandler : DomainHandler<InventoryViewModel>() {
    val repository: InventoryRepository = KoinPlatform.getKoin().get()

    /**
     * The check is strictly below the threshold: with the default 5, a quantity of 4 is low and 5
     * is not.
     */
    fun isLowStock(inventory: Inventory, threshold: Long = 5L): Boolean = inventory.quantity < threshold
    /**
     * Zero and negative quantities fail.
     */
    fun validateQuantity(quantity: Long): Boolean = quantity > 0
    /**
     * Matches the shortCode field exactly and returns the first hit, or null if none matches.
     */
    fun resolveBySku(items: List<Inventory>, sku: String): Inventory? {
        return items.find { it.shortCode == sku }
    }
    fun resolveByBarcode(items: List<Inventory>, barcode: String): Inventory? {
        return items.find { it.barCode == barcode }
    }

    companion object {
        fun shared(): InventoryHandler = KoinPlatform.getKoin().get()
    }
}
