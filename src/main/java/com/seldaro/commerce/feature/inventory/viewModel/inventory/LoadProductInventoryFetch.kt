package com.seldaro.commerce.feature.inventory.viewModel.inventory

import com.seldaro.commerce.feature.inventory.network.inventory.InventoryNetwork
import com.seldaro.core.feature.inventory.inventory.network.RetrieveInventoryRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.navigation.NavArgs
import com.seldaro.storage.table.inventory.InventoryDatabaseTable

import java.util.concurrent.CancellationException

/**
 * Loads product inventory: fetches from network and saves to storage.
 *
 * Performs:
 * - Fetches product inventory from network API
 * - Saves data to database
 * - Loads and updates product inventory from storage
 * - Updates loading state
 *
 * @property request Request to retrieve product inventory
 * @property model InventoryViewModel instance
 * @property args Navigation arguments
 */
internal class LoadProductInventoryFetch(
    private val request: RetrieveInventoryRequest,
    private val model: InventoryViewModel,
    private val args: NavArgs?,
) {
    /**
     * Executes the use case
     */
    suspend fun execute() {
        try {
            // The reload is nested in the insert callback, so it follows the write. A null
            // response passes a null payload to insert.
            InventoryNetwork
                .shared()
                .retrieve(request) { response ->
                    InventoryDatabaseTable().insert(response?.payload) {
                        // Loading stops only after the insert completes. Product inventory is then
                        // re-read from storage, which picks up the newly written rows.
                        model.stopLoading()
                        model.loadProductInventoryFromStorage(args)
                    }
                }
        } catch (e: Exception) {
            // Re-throw CancellationException to preserve coroutine cancellation
            if (e is CancellationException) throw e
            SeldaroLogger.e("InventoryViewModel", "Failed to load product inventory", e)
            // Loading is cleared on failure as well, so both paths end with it stopped.
            model.stopLoading()
        }
    }
}
