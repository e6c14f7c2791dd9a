/*
 * Keeps one business's units of measure in step across a shared repository flow, a local database
 * table and the network, scoped to the selected store. Reads load the table first and call the
 * network only while the repository list is still empty. Create, update and delete go to the
 * network, and only on a successful reply do they rewrite the repository list and the table. The
 * allUom and selectedBannerUom getters read the repository's flows on every access, so this class
 * keeps no list of its own.
 */
package com.seldaro.commerce.feature.inventory.viewModel.uom

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.business.feature.businessStore.repository.BusinessStoreRepository
import com.seldaro.commerce.feature.inventory.network.uom.UOMNetwork
import com.seldaro.commerce.feature.inventory.repository.UOMRepository
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.business.business.model.Business
import com.seldaro.core.feature.inventory.network.DeleteUOMRequest
import com.seldaro.core.feature.inventory.uom.model.UOM
import com.seldaro.core.feature.inventory.uom.network.CreateUOMRequest
import com.seldaro.core.feature.inventory.uom.network.RetrieveUOMRequest
import com.seldaro.core.feature.inventory.uom.network.UpdateUOMRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.storage.collection.DatabaseCollection
import com.seldaro.storage.table.inventory.uom.UOMDatabaseTable
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

// ViewModel class for handling UOM data
class UOMViewModel(
    val business: Business,
    val repository: UOMRepository = SeldaroKoin.get<UOMRepository>()
) : AppViewModel() {

    /**
     * Gives the selected store id that goes into the retrieve, create and update requests; the
     * delete request carries only the UOM id.
     */
    private val storeRepository = SeldaroKoin.get<BusinessStoreRepository>()

    // Exposing all UOM as StateFlow
    val allUom: StateFlow<List<UOM>>
        get() = repository.allUom

    // Exposing selected banner UOM as StateFlow
    val selectedBannerUom: StateFlow<UOM?>
        get() = repository.selectedBannerUom

    // Load all UOM
    fun loadAllUom() {
        // Adds nothing of its own, so callers get the same storage-first path as fetchAllUom.
        fetchAllUom()
    }

    /**
     * Fetch All UOM
     */
    fun fetchAllUom() {
        // Load UOM from storage
        loadFromStorage()
        // Check if UOM Already Fetched
        if (allUom.value.isEmpty().not()) return
        // Create request object
        val request = RetrieveUOMRequest(businessId = business.id, storeId = storeRepository.selectedStore.value.id)
        // Fetch UOM
        scope.launch {
            // When the payload is present it is emitted to the repository, otherwise the failure
            // is logged. The table insert after the inner launch runs in both cases and is passed
            // the payload even when it is null.
            UOMNetwork.shared().retrieve(request) { response ->
                stopLoading()
                // The repository emit runs in a new coroutine on scope, not directly inside the
                // network callback.
                scope.launch {
                    response?.payload?.let {
                        repository.emitUomLiveData(it)
                    } ?: run {
                        SeldaroLogger.e(
                            "UOMViewModel",
                            "fetchAllUom: null response or payload"
                        )
                    }
                }
                // Save fetched UOM to local storage
                UOMDatabaseTable().insert(response?.payload) {}
            }
        }
    }

    /**
     * Pushes whatever the table returns for business.id into the repository, with the emit run in
     * a coroutine on scope.
     */
    private fun loadFromStorage() {
        UOMDatabaseTable().retrieve(business.id) { data ->
            scope.launch {
                repository.emitUomLiveData(data)
            }
        }
    }

    fun getUomById(id: String?, callback: (UOM?) -> Unit) {
        // A null id is searched as an empty string. The result is handed to the callback from a
        // coroutine on scope, not from the table callback.
        UOMDatabaseTable().find(id = id ?: "") { uom ->
            scope.launch {
                callback(uom)
            }
        }
    }

    /**
     * Create New UOM
     */
    fun createNewUom(name: String, description: String, completion: (Boolean) -> Unit) {
        // Create request object
        val request = CreateUOMRequest(
            name = name,
            description = description,
            storeId = storeRepository.selectedStore.value.id,
            businessId = business.id,
            userId = AuthHandler.shared().userId
        )
        // stopLoading is called in the response callback, so loading ends whether or not the
        // request succeeds.
        startLoading()
        // Create a new UOM
        scope.launch {
            UOMNetwork.shared().create(request) { response ->
                stopLoading()
                // Success means the reply's payload has a non-null uomId. The elvis return on the
                // next line only repeats the null-payload guard this check already covers.
                if (response?.payload?.uomId != null) {
                    val payload = response?.payload ?: return@create
                    scope.launch {
                        // Add the new UOM to the existing list
                        val updatedList = repository.allUom.value.toMutableList()
                        // The new UOM is appended to the end, so a list [a, b] followed by
                        // creating c is emitted as [a, b, c], and c is also written to the table.
                        updatedList.add(payload)
                        repository.emitUomLiveData(updatedList)
                        UOMDatabaseTable().insert(payload)
                        completion(true)
                    }
                } else {
                    SeldaroLogger.e("UOMViewModel", "createNewUom: null response or payload")
                    // On failure, completion(false) runs directly inside the network callback,
                    // while on success completion(true) runs after the launched emit and insert.
                    completion(false)
                }
            }
        }
    }

    /**
     * Update UOM
     */
    fun updateUom(name: String, id: String, description: String, completion: (Boolean) -> Unit) {
        // Create request object
        val request = UpdateUOMRequest(
            name = name,
            id = id,
            description = description,
            businessId = business.id,
            userId = AuthHandler.shared().userId,
            storeId = storeRepository.selectedStore.value.id,
        )
        startLoading()
        // Update the UOM
        scope.launch {
            UOMNetwork.shared().update(request) { response ->
                stopLoading()
                // Success is judged by payload.uomId, but the list below matches entries by
                // payload.id.
                if (response?.payload?.uomId != null) {
                    val payload = response?.payload ?: return@update
                    scope.launch {
                        // Update the UOM in the existing list
                        val updatedList = repository.allUom.value.map { uom ->
                            if (uom.id == payload.id) payload else uom
                        }
                        // Entries whose id equals payload.id are swapped, so [a, b] with an
                        // updated b' becomes [a, b']. If no entry matches, the list is emitted
                        // unchanged, yet the payload is still written to the table.
                        repository.emitUomLiveData(updatedList)
                        // The table's insert is also used to store the updated row.
                        UOMDatabaseTable().insert(payload)
                        completion(true)
                    }
                } else {
                    SeldaroLogger.e("UOMViewModel", "updateUom: null response or payload")
                    completion(false)
                }
            }
        }
    }

    /**
     * Delete UOM
     */
    fun deleteUom(id: String, completion: (Boolean) -> Unit) {
        // Create request object
        val request = DeleteUOMRequest(id = id)
        // Start loading
        startLoading()
        // Delete the UOM
        scope.launch {
            UOMNetwork.shared().delete(request) { response ->
                stopLoading()
                // Only a response whose status is exactly "SUCCESS" counts. A null response and
                // any other status both log and call completion(false).
                response?.let { resp ->
                    if (resp.status == "SUCCESS") {
                        // Update the UOM list
                        scope.launch {
                            // Filtering by the requested id removes every entry with that id. The
                            // stored row is removed as well.
                            val updatedList = repository.allUom.value.filter { uom -> uom.id != id }
                            repository.emitUomLiveData(updatedList)
                            // The stored row is removed through DatabaseCollection with the UOM
                            // serializer, not through UOMDatabaseTable.
                            DatabaseCollection().delete(id, UOM.serializer())
                            completion(true)
                        }
                    } else {
                        SeldaroLogger.e("UOMViewModel", "deleteUom: null response or failed status")
                        completion(false)
                    }
                } ?: run {
                    SeldaroLogger.e("UOMViewModel", "deleteUom: null response or failed status")
                    completion(false)
                }
            }
        }
    }
}
