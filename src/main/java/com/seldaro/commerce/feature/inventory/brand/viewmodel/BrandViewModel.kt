/*
 * Manages the brand list for one business: reads it from local storage, fetches it from the
 * network when nothing is loaded, and applies create, update and delete results. Every change goes
 * through the repository, whose flows this class re-exposes, and is then written to the local
 * brand table or collection. Network calls run in launched coroutines and report back through
 * callbacks. Each create, update and delete adds, replaces or removes the affected brand in the
 * current list in memory rather than fetching the list again.
 */
package com.seldaro.commerce.feature.inventory.brand.viewmodel

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.business.feature.businessStore.repository.BusinessStoreRepository
import com.seldaro.commerce.feature.inventory.brand.network.BrandNetwork
import com.seldaro.commerce.feature.inventory.brand.repository.BrandRepository
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.business.business.model.Business
import com.seldaro.core.feature.inventory.brand.model.Brand
import com.seldaro.core.feature.inventory.brand.network.CreateBrandRequest
import com.seldaro.core.feature.inventory.brand.network.RetrieveBrandRequest
import com.seldaro.core.feature.inventory.brand.network.UpdateBrandRequest
import com.seldaro.core.feature.inventory.network.DeleteBrandRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.storage.collection.DatabaseCollection
import com.seldaro.storage.table.inventory.brand.BrandDatabaseTable
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

// Use Case ViewModel: BrandViewModel
// Feature: commerce
// Capability: inventory.brand
// Responsibility:
// Owns brand workflow state and action entry points, keeping the repository state and local storage in sync with the network.
class BrandViewModel(
    val business: Business,
    val repository: BrandRepository = SeldaroKoin.get()
) : AppViewModel() {
    /**
     * These getters delegate to the repository on every read, so this view model holds no brand
     * state of its own.
     */
    val allBrand: StateFlow<List<Brand>> get() = repository.allBrand
    val selectedBannerBrand: StateFlow<Brand?> get() = repository.selectedBannerBrand
    val editBrand: StateFlow<Brand?> get() = repository.editBrand
    /**
     * The selected store's id is read at request time, so each request uses whichever store is
     * selected when the call is made.
     */
    private val storeRepository: BusinessStoreRepository = SeldaroKoin.get()

    fun fetchAllBrand() {
        // Storage results are emitted inside a launched coroutine, so the emptiness check below
        // may see the list as it was before they arrive.
        loadFromStorage()
        // The network is only queried when the in-memory list is empty, so a non-empty list skips
        // the remote fetch.
        if (allBrand.value.isEmpty()) {
            val request = RetrieveBrandRequest(
                businessId = business.id,
                storeId = storeRepository.selectedStore.value.id
            )
            scope.launch {
                BrandNetwork.shared().retrieve(request)
                { response ->
                    stopLoading()
                    scope.launch {
                        response?.payload?.let { payload ->
                            repository.emitBrandLiveData(payload)
                        } ?: SeldaroLogger.e("BrandViewModel", "fetchAllBrand: null response or payload")
                    }
                    // This write runs directly in the callback, not after the emit coroutine, so
                    // storage and repository updates are not ordered relative to each other.
                    BrandDatabaseTable().insert(response?.payload)
                }
            }
        }
    }

    /**
     * Alias with the same behaviour as fetchAllBrand.
     */
    fun loadAllBrand() = fetchAllBrand()
    private fun loadFromStorage() {
        BrandDatabaseTable().retrieveAll(business.id) { dbData ->
            scope.launch {
                // A null storage result becomes an empty list, which clears any brands already
                // held in the repository.
                repository.emitBrandLiveData(dbData.orEmpty())
            }
        }
    }

    fun createNewBrand(name: String, description: String, completion: (Boolean) -> Unit) {
        val request = CreateBrandRequest(
            name = name,
            description = description,
            businessId = business.id,
            storeId = storeRepository.selectedStore.value.id,
            userId = AuthHandler.shared().userId
        )
        startLoading()
        scope.launch {
            BrandNetwork.shared().create(request) { response ->
                stopLoading()
                when {
                    // Success requires a payload with a non-empty id; a payload whose id is empty
                    // counts as a failure.
                    response?.payload != null && !response.payload?.id.isNullOrEmpty() -> {
                        // Payload is read again so the elvis gives a non-null value; returning
                        // here would leave completion uncalled.
                        val newData = response.payload ?: return@create
                        scope.launch {
                            // The new brand is appended without a duplicate check, for example [A,
                            // B] plus C gives [A, B, C].
                            val currentList = repository.allBrand.value.toMutableList()
                            currentList.add(newData)
                            repository.emitBrandLiveData(currentList)
                            BrandDatabaseTable().insert(newData)
                            completion(true)
                        }
                    }
                    else -> {
                        SeldaroLogger.e("BrandViewModel", "createNewBrand: null response or payload")
                        completion(false)
                    }
                }
            }
        }
    }

    /**
     * The id selects which existing brand is replaced once the server confirms the update.
     */
    fun updateBrand(name: String, id: String, description: String, completion: (Boolean) -> Unit) {
        val request = UpdateBrandRequest(
            name = name,
            id = id,
            description = description,
            businessId = business.id,
            storeId = storeRepository.selectedStore.value.id,
            userId = AuthHandler.shared().userId
        )
        startLoading()
        scope.launch {
            BrandNetwork.shared().update(request) { response ->
                stopLoading()
                when {
                    response?.payload != null && !response.payload?.id.isNullOrEmpty() -> {
                        val newData = response.payload ?: return@update
                        scope.launch {
                            // Only entries with a matching id are swapped, so [A, B] updated with
                            // B' gives [A, B']. An id not in the list leaves it unchanged while
                            // storage still gets the row.
                            val currentList = repository.allBrand.value.map {
                                if (it.id == newData.id) {
                                    newData
                                } else {
                                    it
                                }
                            }
                            repository.emitBrandLiveData(currentList)
                            BrandDatabaseTable().insert(newData)
                            completion(true)
                        }
                    }
                    else -> {
                        SeldaroLogger.e("BrandViewModel", "updateBrand: null response or payload")
                        completion(false)
                    }
                }
            }
        }
    }

    fun deleteBrand(id: String, completion: (Boolean) -> Unit) {
        val request = DeleteBrandRequest(id = id)
        startLoading()
        scope.launch {
            BrandNetwork.shared().delete(request) { response ->
                stopLoading()
                // Only the exact status string "SUCCESS" counts as deleted; any other status, or a
                // null response, reports false.
                when (response?.status) {
                    "SUCCESS" -> {
                        scope.launch {
                            // Every entry with this id is removed, for example [A, B, A] minus A
                            // gives [B].
                            val currentList = repository.allBrand.value.filter { it.id != id }
                            repository.emitBrandLiveData(currentList)
                            // The local copy is removed through DatabaseCollection using the Brand
                            // serializer rather than through BrandDatabaseTable.
                            DatabaseCollection().delete(id, Brand.serializer())
                            completion(true)
                        }
                    }

                    else -> {
                        SeldaroLogger.e(
                            "BrandViewModel",
                            "deleteBrand: null response or failed status"
                        )
                        // On failure, completion runs directly in the callback; on success it runs
                        // inside the launched coroutine.
                        completion(false)
                    }
                }
            }
        }
    }
}
