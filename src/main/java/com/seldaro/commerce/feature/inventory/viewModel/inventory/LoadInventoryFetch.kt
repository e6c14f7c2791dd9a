package com.seldaro.commerce.feature.inventory.viewModel.inventory

import com.seldaro.commerce.feature.inventory.network.inventory.InventoryNetwork
import com.seldaro.core.feature.inventory.inventory.network.RetrieveInventoryRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.navigation.NavArgs
import com.seldaro.storage.table.inventory.InventoryDatabaseTable

import java.util.concurrent.CancellationException

/**
 * Loads all inventory data: fetches from network and saves to storage.
 *
 * Performs:
 * - Fetches inventory from network API
 * - Saves data to database
 * - Loads inventory from storage
 * - Updates loading state
 *
 * @property request Request to retrieve inventory data
 * @property model InventoryViewModel instance
 * @property args Navigation arguments
 */
internal class LoadInventoryFetch(
    private val request: RetrieveInventoryRequest,
    private val model: InventoryViewModel,
    private val args: NavArgs?,
) {
    /**
     * Executes the use case
     */
    suspend fun execute() {
        try {
            // The storage reload is nested in the insert callback, so it runs after the fetched
            // payload is written. A null response passes a null payload to insert.
            InventoryNetwork
                .shared()
                .retrieve(request) { response ->
                    InventoryDatabaseTable().insert(response?.payload) {
                        // Loading stops only once the insert has finished, just before the list is
                        // re-read from storage.
                        model.stopLoading()
                        model.loadFromStorage(args)
                    }
                }
        } catch (e: Exception) {
            // Re-throw CancellationException to preserve coroutine cancellation
            if (e is CancellationException) throw e
            SeldaroLogger.e("InventoryViewModel", "Failed to load inventory", e)
            // Loading is cleared on failure too, so both paths end with it stopped.
            model.stopLoading()
        }
    }
}
