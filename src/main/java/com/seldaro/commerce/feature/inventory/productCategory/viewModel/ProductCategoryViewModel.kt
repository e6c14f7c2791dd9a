/*
 * Keeps one business's product categories in step between a shared repository, a local database
 * table and the category network service. Reads are exposed straight from the repository's state
 * flows. The retrieve paths first emit what storage holds, then fetch from the network, emit that
 * payload and write it back to storage. Create, update and delete send a request, patch the
 * repository's current list in memory on success, persist the change and report the outcome
 * through a Boolean completion. Failures are logged, and retrieval failures also set the error
 * flow, which clearError resets.
 */
package com.seldaro.commerce.feature.inventory.productCategory.viewModel

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.business.feature.businessStore.repository.BusinessStoreRepository
import com.seldaro.commerce.feature.inventory.productCategory.network.ProductCategoryNetwork
import com.seldaro.commerce.feature.inventory.productCategory.repository.ProductCategoryRepository
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.feature.business.business.model.Business
import com.seldaro.core.feature.productCategory.model.ProductCategory
import com.seldaro.core.feature.productCategory.network.CreateProductCategoryRequest
import com.seldaro.core.feature.productCategory.network.DeleteProductCategoryRequest
import com.seldaro.core.feature.productCategory.network.RetrieveProductCategoryRequest
import com.seldaro.core.feature.productCategory.network.UpdateProductCategoryRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.storage.collection.DatabaseCollection
import com.seldaro.storage.table.inventory.product_category.ProductCategoryDatabaseTable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

/**
 * The repository defaults to the Koin root scope. The business is fixed per instance, and its id
 * is sent by retrieve, the storage load, create and update.
 */
class ProductCategoryViewModel(
    val repository: ProductCategoryRepository = KoinPlatform.getKoin().scopeRegistry.rootScope.get(),
    val business: Business
) : AppViewModel() {

    /**
     * The selected store is read each time create or update runs, so switching stores affects the
     * next request rather than earlier ones.
     */
    private val storeRepository: BusinessStoreRepository = KoinPlatform.getKoin().scopeRegistry.rootScope.get()

    // ---- State flows from repository ----
    val allCategory: StateFlow<List<ProductCategory>> get() = repository.allCategory
    /**
     * These getters read the repository on every access, so this class keeps no list of its own;
     * changes go through the repository's emit calls.
     */
    val selectedBannerCategory: StateFlow<ProductCategory?> get() = repository.selectedBannerCategory
    val editCategory: StateFlow<ProductCategory?> get() = repository.editCategory

    // ---- Error state ----
    private val _error = MutableStateFlow<String?>(null)
    /**
     * Only the two retrieve paths write this flow: null on a payload and a message on a null
     * response. Create, update and delete report through their completion instead.
     */
    val error: StateFlow<String?> = _error.asStateFlow()

    fun clearError() {
        _error.value = null
    }

    // ---- Category selection ----

    fun selectCategory(category: ProductCategory?) {
        // The emit suspends, so it runs in a launched coroutine and the caller returns before the
        // selection changes.
        scope.launch {
            repository.emitSelectedBannerCategoryState(category)
        }
    }

    fun setEditCategory(category: ProductCategory) {
        scope.launch {
            repository.emitEditCategoryState(category)
        }
    }

    fun setSelectedCategory(id: String) {
        // The category is looked up by id in the local table only, not on the network, and
        // whatever the table's callback delivers becomes the banner selection.
        ProductCategoryDatabaseTable().find(id) { category ->
            scope.launch {
                repository.emitSelectedBannerCategoryState(category)
            }
        }
    }

    // ---- Retrieve ----

    fun retrieve() {
        // Load from storage first
        loadFromStorage()

        // Then fetch from API
        val request = RetrieveProductCategoryRequest(businessId = business.id)
        // Both the storage load and this fetch emit into allCategory, so the list can update
        // twice; when the network answers later, its payload replaces the stored one.
        scope.launch {
            ProductCategoryNetwork.shared().retrieve(request) { response ->
                val payload = response?.payload
                if (payload != null) {
                    _error.value = null
                    scope.launch {
                        repository.emitCategoryLiveData(payload)
                    }
                    // The loading state is cleared only after the insert finishes. On the failure
                    // branch it is cleared at once; retrieve itself never calls startLoading.
                    ProductCategoryDatabaseTable().insert(payload) {
                        stopLoading()
                    }
                } else {
                    SeldaroLogger.e("ProductCategoryViewModel", "retrieve: null response or payload")
                    _error.value = "Failed to load categories"
                    stopLoading()
                }
            }
        }
    }

    /**
     * Load categories for a specific business.
     */
    fun retrieveForBusiness(id: String) {
        // Load from storage first
        loadFromStorageForBusiness(id)

        // Then fetch from API
        val request = RetrieveProductCategoryRequest(businessId = id)
        scope.launch {
            ProductCategoryNetwork.shared().retrieve(request) { response ->
                val payload = response?.payload
                if (payload != null) {
                    _error.value = null
                    scope.launch {
                        repository.emitCategoryLiveData(payload)
                    }
                    // Unlike retrieve, this path leaves the loading state alone and ignores when
                    // the insert finishes.
                    ProductCategoryDatabaseTable().insert(payload) { }
                } else {
                    SeldaroLogger.e("ProductCategoryViewModel", "retrieveForBusiness: null response or payload")
                    _error.value = "Failed to load categories"
                }
            }
        }
    }

    private fun loadFromStorage() {
        ProductCategoryDatabaseTable().retrieve(business.id) { data ->
            scope.launch {
                repository.emitCategoryLiveData(data)
            }
        }
    }

    private fun loadFromStorageForBusiness(id: String) {
        ProductCategoryDatabaseTable().retrieve(id) { data ->
            scope.launch {
                repository.emitCategoryLiveData(data)
            }
        }
    }

    fun loadProducts(category: ProductCategory) {
    }

    // ---- CRUD ----

    fun createNewCategory(name: String, completion: (Boolean) -> Unit) {
        // The store id from the current selection is captured now and goes into the request body.
        val storeId = storeRepository.selectedStore.value.id

        val request = CreateProductCategoryRequest(
            name = name,
            businessId = business.id,
            storeId = storeId,
            userId = AuthHandler.shared().userId
        )
        // stopLoading is the first step of the callback, so loading ends whether the response
        // succeeds or fails.
        startLoading()
        scope.launch {
            ProductCategoryNetwork.shared().create(request) { response ->
                stopLoading()
                val payload = response?.payload
                if (payload != null) {
                    scope.launch {
                        // The list snapshot is taken inside the coroutine, then the new item is
                        // appended. For example, [A, B] plus a created C becomes [A, B, C].
                        val list = repository.allCategory.value.toMutableList()
                        // Add at the end
                        list.add(payload)
                        repository.emitCategoryLiveData(list)

                        // Persist
                        ProductCategoryDatabaseTable().insert(payload)
                        // completion(true) runs after the insert call, inside the scope's
                        // coroutine rather than the network callback.
                        completion(true)
                    }
                } else {
                    SeldaroLogger.e("ProductCategoryViewModel", "createNewCategory: null response or payload")
                    completion(false)
                }
            }
        }
    }

    fun updateCategory(name: String, id: String, completion: (Boolean) -> Unit) {
        val storeId = storeRepository.selectedStore.value.id

        val request = UpdateProductCategoryRequest(
            name = name,
            id = id,
            businessId = business.id,
            storeId = storeId,
            userId = AuthHandler.shared().userId
        )
        startLoading()
        scope.launch {
            ProductCategoryNetwork.shared().update(request) { response ->
                stopLoading()
                val payload = response?.payload
                if (payload != null) {
                    scope.launch {
                        // Entries are matched by id and the order is kept. For example, [A, B]
                        // with an updated B' becomes [A, B']. If the id is missing, the list is
                        // unchanged but the payload is still persisted.
                        val list = repository.allCategory.value.map {
                            if (it.id == payload.id) payload else it
                        }
                        repository.emitCategoryLiveData(list)

                        // Persist
                        ProductCategoryDatabaseTable().insert(payload)
                        completion(true)
                    }
                } else {
                    SeldaroLogger.e("ProductCategoryViewModel", "updateCategory: null response or payload")
                    completion(false)
                }
            }
        }
    }

    fun deleteCategory(id: String, completion: (Boolean) -> Unit) {
        val request = DeleteProductCategoryRequest(id = id)
        startLoading()
        scope.launch {
            ProductCategoryNetwork.shared().delete(request) { response ->
                stopLoading()
                // Success requires the status to be exactly "SUCCESS". A null response or any
                // other status takes the failure branch.
                if (response?.status == "SUCCESS") {
                    scope.launch {
                        // Every entry with this id is dropped. For example, deleting B from [A, B,
                        // C] leaves [A, C].
                        val list = repository.allCategory.value.filter { it.id != id }
                        repository.emitCategoryLiveData(list)
                        // Removal goes through the generic collection, keyed by the id and the
                        // ProductCategory serializer, rather than through
                        // ProductCategoryDatabaseTable.
                        DatabaseCollection().delete(id, ProductCategory.serializer())
                        completion(true)
                    }
                } else {
                    SeldaroLogger.e("ProductCategoryViewModel", "deleteCategory: null response or failed status")
                    completion(false)
                }
            }
        }
    }
}
