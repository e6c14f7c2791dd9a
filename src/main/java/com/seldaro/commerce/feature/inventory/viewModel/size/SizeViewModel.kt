/*
 * Keeps one business's list of sizes in a shared repository's StateFlow, filling it from the local
 * size table and the network and writing each change back to both. The create, update and delete
 * calls share one pattern: build a request carrying the business id (and, for create and update,
 * the selected store and current user), start loading, call SizeNetwork, and on success rebuild
 * the list from the repository's current value, emit it, persist the change locally and report
 * true. On failure they log and report false. Since allSize and selectedBannerSize read straight
 * through the repository, every holder of that repository sees the same list.
 */
package com.seldaro.commerce.feature.inventory.viewModel.size

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.business.feature.businessStore.repository.BusinessStoreRepository
import com.seldaro.commerce.feature.inventory.network.size.SizeNetwork
import com.seldaro.commerce.feature.inventory.repository.SizeRepository
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.feature.business.business.model.Business
import com.seldaro.core.feature.inventory.network.DeleteSizeRequest
import com.seldaro.core.feature.inventory.size.model.Size
import com.seldaro.core.feature.inventory.size.network.CreateSizeRequest
import com.seldaro.core.feature.inventory.size.network.RetrieveSizeRequest
import com.seldaro.core.feature.inventory.size.network.UpdateSizeRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.storage.collection.DatabaseCollection
import com.seldaro.storage.table.inventory.size.SizeDatabaseTable
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

class SizeViewModel(
    val business: Business,
    val repository: SizeRepository = KoinPlatform.getKoin().get()
): AppViewModel() {

    /**
     * A getter, not a stored copy, so each read returns the repository's flow as it is at that
     * moment.
     */
    val allSize : StateFlow<List<Size>> get() = repository.allSize
    val selectedBannerSize : StateFlow<Size?> get() = repository.selectedBannerSize

    private val storeRepository : BusinessStoreRepository = KoinPlatform.getKoin().get()

    // Loads cached sizes first; only hits the network when nothing is cached yet.
    fun fetchAllSize(){
        loadFromStorage()
        // The network is only asked for sizes when the flow's list is empty at this check;
        // otherwise the cached list stands.
        if (allSize.value.isEmpty()) {
            val request = RetrieveSizeRequest(businessId = business.id)
            scope.launch {
                // The response payload is both emitted to the repository and written to the size
                // table, so later loadFromStorage calls can serve it without the network.
                SizeNetwork.shared().retrieve(request) { response ->
                    stopLoading()
                    scope.launch {
                        response?.payload?.let {
                            repository.emitSizeLiveData(it)
                        } ?: run {
                            SeldaroLogger.e("SizeViewModel", "fetchAllSize: null response or payload")
                        }
                    }
                    SizeDatabaseTable().insert(response?.payload) {}
                }
            }
        }
    }

    /**
     * Same behaviour as fetchAllSize under a second name.
     */
    fun loadAllSize() = fetchAllSize()

    private fun loadFromStorage() {
        SizeDatabaseTable().retrieve(business.id) { payload ->
            scope.launch { repository.emitSizeLiveData(payload) }
        }
    }
    
    fun getSizeById(id: String? , callback: (Size?) -> Unit) {
        // A null id is replaced by an empty string, so the table lookup still runs instead of
        // returning early; the result reaches the callback inside a scope coroutine.
        SizeDatabaseTable().find(id ?: "") { payload ->
            scope.launch { callback(payload) }
        }
    }

    fun createNewSize(
        name: String,
        value: String,
        description: String,
        completion: (Boolean) -> Unit
    ) {
        val request = CreateSizeRequest(
            name = name,
            value = value,
            description = description,
            businessId = business.id,
            storeId = storeRepository.selectedStore.value.id,
            userId = AuthHandler.shared().userId
        )

        startLoading()
        scope.launch {
            SizeNetwork.shared().create(request) { response ->
                stopLoading()
                val newSize = response?.payload
                // Success needs a payload with a non-empty id; a payload whose id is null or empty
                // takes the else branch and completion(false).
                if (newSize != null && !newSize.id.isNullOrEmpty()) {
                    scope.launch {
                        // Works on a copy of the current list and appends, e.g. [A, B] becomes [A,
                        // B, New], then emits that new list.
                        val updatedList = repository.allSize.value.toMutableList()
                        updatedList.add(newSize)
                        repository.emitSizeLiveData(updatedList)
                        SizeDatabaseTable().insert(newSize)
                        completion(true)
                    }
                } else {
                    SeldaroLogger.e("SizeViewModel", "createNewSize: null response or payload")
                    completion(false)
                }
            }
        }
    }
    
    fun updateSize(
        name: String,
        id: String,
        value: String,
        description: String,
        completion: (Boolean) -> Unit
    ) {

        val request = UpdateSizeRequest(
            name = name,
            id = id,
            value = value,
            description = description,
            businessId = business.id,
            storeId = storeRepository.selectedStore.value.id,
            userId = AuthHandler.shared().userId
        )

        startLoading()
        scope.launch {
            SizeNetwork.shared().update(request) { response ->
                stopLoading()
                val updateSize = response?.payload
                if (updateSize != null && !updateSize.id.isNullOrEmpty()) {
                    scope.launch {
                        // Swaps in the updated size by id and keeps the order, so [A, B] with B
                        // changed becomes [A, B'].
                        val updates = repository.allSize.value.map { if (it.id == updateSize.id) updateSize else it }
                        repository.emitSizeLiveData(updates)
                        SizeDatabaseTable().insert(updateSize)
                        completion(true)
                    }
                } else {
                    SeldaroLogger.e("SizeViewModel", "updateSize: null response or payload")
                    completion(false)
                }
            }
        }
        
    }

    fun deleteSize(
        id: String,
        completion: (Boolean) -> Unit
    ) {
        val request = DeleteSizeRequest(id = id)

        startLoading()
        scope.launch {
            SizeNetwork.shared().delete(request) { response ->
                stopLoading()
                // Only the exact status string "SUCCESS" counts as deleted; a null response or any
                // other status reports false.
                if (response?.status == "SUCCESS") {
                    scope.launch {
                        // Drops every entry whose id matches, so duplicates of that id are removed
                        // together.
                        val updates = repository.allSize.value.filter { it.id != id }
                        repository.emitSizeLiveData(updates)
                        // The local row is removed through DatabaseCollection keyed by id with the
                        // Size serializer, not through SizeDatabaseTable.
                        DatabaseCollection().delete(id, Size.serializer())
                        completion(true)
                    }
                } else {
                    SeldaroLogger.e("SizeViewModel", "deleteSize: null response or failed status")
                    completion(false)
                }
            }
        }
        
    }
}
