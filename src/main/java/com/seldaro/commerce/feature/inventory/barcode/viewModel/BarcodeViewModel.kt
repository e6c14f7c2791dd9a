/*
 * Keeps the barcodes of a product or inventory item in step across the server, a local database
 * table and the repository's state flows. Create and retrieve send a request through
 * BarcodeNetwork, write the returned barcodes into the table, then reload from the table into the
 * repository, so observers of allData see what storage holds. Delete runs the other way: on
 * success it filters the barcode out of the repository's current list and removes it from the
 * collection. Only deletion toggles the loading state.
 */
package com.seldaro.commerce.feature.inventory.barcode.viewModel

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.business.feature.businessStore.repository.BusinessStoreRepository
import com.seldaro.commerce.feature.inventory.barcode.network.BarcodeNetwork
import com.seldaro.commerce.feature.inventory.barcode.repository.BarcodeRepository
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.inventory.barCode.model.BarCode
import com.seldaro.core.feature.inventory.barCode.network.CreateBarcodeRequest
import com.seldaro.core.feature.inventory.barCode.network.RetrieveBarcodeRequest
import com.seldaro.core.feature.inventory.inventory.model.Inventory
import com.seldaro.core.feature.inventory.network.DeleteBarcodeRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.storage.collection.DatabaseCollection
import com.seldaro.storage.table.inventory.barcode.InventoryBarcodeDatabaseTable
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class BarcodeViewModel(
    val repository: BarcodeRepository = SeldaroKoin.get()
): AppViewModel() {
    private val storeRepository: BusinessStoreRepository = SeldaroKoin.get()
    val table: InventoryBarcodeDatabaseTable = InventoryBarcodeDatabaseTable()
    /**
     * These getters forward to the repository on every access, so callers always read the
     * repository's current flows.
     */
    val allData: StateFlow<List<BarCode>> get() = repository.allData
    val selectedBanner: StateFlow<BarCode?> get() = repository.selectedBannerBarcode

    fun createBarcode(code: String, inventory: Inventory) {
        val request = CreateBarcodeRequest(
            businessId = inventory.businessId,
            storeId = storeRepository.selectedStore.value.id,
            userId = AuthHandler.shared().userId,
            productId = inventory.productId,
            inventoryId = inventory.id,
            barCode = code)
        scope.launch {
            BarcodeNetwork.shared().create(
                request = request) { response ->
                if (response?.payload?.id.isNullOrEmpty()) {
                    SeldaroLogger.e("BarcodeViewModel", "Barcode scan failed")
                    return@create
                }
                table.insert(response?.payload)
                // An empty inventory id means the barcode belongs to the product as a whole, so
                // null is passed and loadFromStorage lists every barcode of the product instead of
                // filtering by inventory.
                if (inventory.id.isEmpty())
                    loadFromStorage(inventory.productId, null)
                else
                    loadFromStorage(inventory.productId, inventory.id)
                SeldaroLogger.d("BarcodeViewModel", "Barcode scan succeeded")
            }
        }
    }

    // 1 list of barcode for a product
    // 2 list of barcode for both product and inventory
    fun retrieveBarcode(inventory: Inventory) {
        val request = RetrieveBarcodeRequest(
            productId = inventory.productId,
            inventoryId = inventory.id
        )
        scope.launch {
            BarcodeNetwork.shared().retrieve(request) { response ->
                val barcodes = response?.payload
                // A null payload is only logged and execution continues, so insert still receives
                // null and the list is still reloaded from storage.
                if (barcodes == null) {
                    SeldaroLogger.e("BarcodeViewModel", "retrieveBarcode: null response or payload")
                }
                table.insert(barcodes)
                // This is the same product-or-inventory choice as in createBarcode.
                if (inventory.id.isEmpty())
                    loadFromStorage(inventory.productId, null)
                else
                    loadFromStorage(inventory.productId, inventory.id)
            }
        }
    }

    fun loadFromStorage(product: String?, inventory: String?) {
        // without an inventory, load every barcode of the product
        if (inventory == null) {
            // A null product is passed on as an empty id rather than skipping the lookup.
            table.retrieve(id = product ?: "") {
                repository.setAllData(it)
            }
        } else {
            table.retrieve(id = product ?: "", inventory = inventory) {
                repository.setAllData(it)
            }
        }
    }

    fun deleteBarcode(id: String, completion: () -> Unit) {
        val request = DeleteBarcodeRequest(id = id)
        // stopLoading runs first in the callback whatever the outcome, so the indicator also
        // clears on failure.
        startLoading()
        scope.launch {
            BarcodeNetwork.shared().delete(request) { response ->
                stopLoading()
                // Only the exact status SUCCESS counts; any other status or a null response leaves
                // the list and storage untouched, and completion is not called.
                if (response?.status == "SUCCESS") {
                    scope.launch {
                        // This removes every entry with that id; for example, three barcodes with
                        // one match leave two.
                        val updated = repository.allData.value.filter { it.id != id }
                        repository.setAllData(updated)
                        DatabaseCollection().delete(id, BarCode.serializer())
                        // completion runs only after both the in-memory list and the stored copy
                        // have been updated.
                        completion()
                    }
                } else {
                    SeldaroLogger.e("BarcodeViewModel", "deleteBarcode: null response or failed status")
                }
            }
        }
    }
}
