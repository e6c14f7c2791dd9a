/*
 * Deletes an inventory on the server and, on a SUCCESS status, removes the entry with the given id
 * from the repository list. Loading stops on every outcome.
 */
package com.seldaro.commerce.feature.inventory.viewModel.inventory

import com.seldaro.commerce.feature.inventory.network.inventory.InventoryNetwork
import com.seldaro.core.feature.inventory.inventory.network.DeleteInventoryRequest
import com.seldaro.core.log.SeldaroLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

suspend fun InventoryViewModel.runDeleteInventory(
    request: DeleteInventoryRequest,
    callBack: (Boolean) -> Unit,
    id: String,
) {
    try {
        InventoryNetwork.shared().delete(request) { response ->
            stopLoading()
            // Only the exact status "SUCCESS" counts; a null response or any other status reports
            // false.
            when(response?.status) {
                "SUCCESS" -> {
                    // Removal runs in a separate coroutine, so the callback may fire before the
                    // list changes.
                    scope.launch { emitWithoutInventory(id) }
                    callBack(true)
                }
                else -> {
                    SeldaroLogger.e("InventoryViewModel", "deleteInventory: null response or failed status")
                    callBack(false)
                }
            }
        }
    } catch (e: Exception) {
        // Cancellation propagates instead of being reported as a failed delete.
        if (e is CancellationException) throw e
        SeldaroLogger.e("InventoryViewModel", "Failed to delete inventory", e)
        stopLoading()
        callBack(false)
    }
}
