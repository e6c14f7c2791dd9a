package com.seldaro.commerce.feature.inventory.viewModel.inventory

import com.seldaro.commerce.feature.inventory.network.inventory.InventoryNetwork
import com.seldaro.core.feature.inventory.inventory.network.RetrieveInventoryRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.storage.table.inventory.InventoryDatabaseTable

import java.util.concurrent.CancellationException

/**
 * Loads inventory for a business: fetches from network and saves to storage.
 *
 * Performs:
 * - Fetches inventory from network API
 * - Saves data to database
 * - Loads business inventory from storage for specific business
 *
 * @property request Request to retrieve inventory data
 * @property model InventoryViewModel instance
 * @property businessId Business identifier
 */
internal class LoadInventoryForBusinessFetch(
    private val request: RetrieveInventoryRequest,
    private val model: InventoryViewModel,
    private val businessId: String,
) {
    /**
     * Executes the use case
     */
    suspend fun execute() {
        try {
            // Unlike the general inventory fetch, neither path here changes the loading state.
            InventoryNetwork
                .shared()
                .retrieve(request) { response ->
                    InventoryDatabaseTable().insert(response?.payload) {
                        // This runs only after the insert completes, so the business list is read
                        // back from storage with the fetched rows already written.
                        model.loadInventoryForBusinessFromStorage(businessId)
                    }
                }
        } catch (e: Exception) {
            // Re-throw CancellationException to preserve coroutine cancellation
            if (e is CancellationException) throw e
            // Failures are only logged, and storage is not re-read, so nothing is emitted on this
            // path.
            SeldaroLogger.e("InventoryViewModel", "Failed to load inventory for business", e)
        }
    }
}
