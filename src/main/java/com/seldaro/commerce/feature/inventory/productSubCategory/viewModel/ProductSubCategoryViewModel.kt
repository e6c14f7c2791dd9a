/*
 * Keeps one business's product sub-category list in a shared repository, loading it first from
 * local storage and then from the network. Network results are written back to storage. Create,
 * update and delete each send one request and show loading while it runs. On success they patch
 * the repository's current list in memory, mirror the change into storage and call the completion
 * with true. On failure they log and call it with false.
 */
package com.seldaro.commerce.feature.inventory.productSubCategory.viewModel

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.commerce.feature.inventory.productCategory.repository.ProductCategoryRepository
import com.seldaro.commerce.feature.inventory.productSubCategory.network.ProductSubCategoryNetwork
import com.seldaro.commerce.feature.inventory.productSubCategory.repository.ProductSubCategoryRepository
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.feature.business.business.model.Business
import com.seldaro.core.feature.inventory.network.DeleteSubCategoryRequest
import com.seldaro.core.feature.productCategory.model.ProductCategory
import com.seldaro.core.feature.productSubCategory.model.ProductSubCategory
import com.seldaro.core.feature.productSubCategory.network.CreateProductSubCategoryRequest
import com.seldaro.core.feature.productSubCategory.network.RetrieveProductSubCategoryRequest
import com.seldaro.core.feature.productSubCategory.network.UpdateProductSubCategoryRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.storage.collection.DatabaseCollection
import com.seldaro.storage.table.inventory.product_sub_category.ProductSubCategoryDatabaseTable
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

/**
 * ViewModel for Product Sub-Categories.
 */
class ProductSubCategoryViewModel(val business: Business) : AppViewModel() {

    /**
     * Both repositories come from the global Koin container when the view model is built, so they
     * must be registered before this view model is created; the category repository only supplies
     * the banner-selected category used when creating.
     */
    private val repository: ProductSubCategoryRepository = KoinPlatform.getKoin().get()
    private val categoryRepository: ProductCategoryRepository = KoinPlatform.getKoin().get()

    /**
     * These are getters, not stored values, so every read returns whatever flow the repository
     * holds at that moment.
     */
    val allSubCategory: StateFlow<List<ProductSubCategory>> get() = repository.allSubCategory
    val allSubCategoryForCategory: StateFlow<List<ProductSubCategory>> get() = repository.allSubCategoryForCategory
    val selectedBannerSubCategory: StateFlow<ProductSubCategory?> get() = repository.selectedBannerSubCategory
    val editSubCategory: StateFlow<ProductSubCategory?> get() = repository.editSubCategory

    /**
     * A null argument is ignored, so neither setter can clear the current edit target or
     * selection.
     */
    fun setEditSubCategory(value: ProductSubCategory?) { value?.let { repository.setEditSubCategory(it) } }
    fun setSelectedSubCategory(value: ProductSubCategory?) { value?.let { repository.setSelectedSubCategory(it) } }

    // --- Data Loading ---

    private fun loadFromStorage() {
        // Reads every stored sub-category for this business; the emit is launched on the view
        // model scope from inside the storage callback.
        ProductSubCategoryDatabaseTable().retrieve(business.id) { data ->
            scope.launch { repository.emitSubCategoryLiveData(data) }
        }
    }

    fun loadForCategoryStorage(id: String) {
        // An empty id skips the lookup, leaving allSubCategoryForCategory as it was.
        if (id.isNotEmpty()) {
            ProductSubCategoryDatabaseTable().find(id) { data ->
                scope.launch { repository.emitAllSubCategoryForCategoryState(data) }
            }
        }
    }

    fun fetchAll() {
        // The storage load starts before the request, so cached rows can appear while the network
        // call runs; both results emit into the same list.
        loadFromStorage()

        val request = RetrieveProductSubCategoryRequest(business.id)
        
        // Each network callback below calls stopLoading before anything else, so loading ends on
        // both success and failure.
        startLoading()

        scope.launch {
            ProductSubCategoryNetwork.shared().retrieve(request) { response ->
                stopLoading()
                scope.launch {
                    if (response?.payload != null) {
                        repository.emitSubCategoryLiveData(response.payload)
                    } else {
                        // On a null response or payload the current list is kept unchanged.
                        SeldaroLogger.e("ProductSubCategoryViewModel", "fetchAll: null response or payload")
                    }
                }
                // An empty payload still replaces the in-memory list above, but nothing is written
                // to storage.
                if (response?.payload != null && response.payload.isNotEmpty()) {
                    ProductSubCategoryDatabaseTable().insert(response.payload) { }
                }
            }
        }
    }

    // --- Actions ---

    internal fun buildCreateRequest(name: String, category: ProductCategory): CreateProductSubCategoryRequest =
        CreateProductSubCategoryRequest(
            name = name,
            categoryId = category.id,
            businessId = business.id,
            userId = AuthHandler.shared().userId
        )

    internal fun buildUpdateRequest(name: String, id: String, category: ProductCategory): UpdateProductSubCategoryRequest =
        UpdateProductSubCategoryRequest(
            name = name,
            id = id,
            categoryId = category.id,
            businessId = business.id,
            userId = AuthHandler.shared().userId
        )

    fun createNewSubCategory(name: String, completion: (Boolean) -> Unit) {
        // With no banner category selected, or one with an empty id, the method returns without
        // starting loading and without calling completion.
        val category = categoryRepository.selectedBannerCategory.value ?: return
        if (category.id.isNotEmpty()) {
            val request = buildCreateRequest(name, category)

            startLoading()
            scope.launch {
                ProductSubCategoryNetwork.shared().create(request) { response ->
                    stopLoading()
                    val payload = response?.payload
                    if (payload != null) {
                        scope.launch {
                            // Appends the server's returned item to a copy of the current list,
                            // for example [A, B] becomes [A, B, C]; an item with an existing id is
                            // not merged.
                            val list = allSubCategory.value.toMutableList()
                            list.add(payload)
                            repository.emitSubCategoryLiveData(list)

                            ProductSubCategoryDatabaseTable().insert(payload)
                            // On success, completion runs only after the list has been emitted and
                            // the item stored; on failure it is called straight from the network
                            // callback.
                            completion(true)
                        }
                    } else {
                        SeldaroLogger.e("ProductSubCategoryViewModel", "createNewSubCategory: null response or payload")
                        completion(false)
                    }
                }
            }
        }
    }

    fun update(name: String, id: String, category: ProductCategory, completion: (Boolean) -> Unit) {
        val request = buildUpdateRequest(name, id, category)

        startLoading()
        scope.launch {
            ProductSubCategoryNetwork.shared().update(request) { response ->
                stopLoading()
                val updated = response?.payload
                if (updated != null) {
                    scope.launch {
                        val currentList = allSubCategory.value
                        // Swaps in the returned item wherever its id matches; for example,
                        // updating B in [A, B, C] gives [A, B', C], and an id not in the list
                        // leaves the list unchanged.
                        val newList = currentList.map { if (it.id == updated.id) updated else it }
                        repository.emitSubCategoryLiveData(newList)

                        // The item is stored even when no entry in the in-memory list matched.
                        ProductSubCategoryDatabaseTable().insert(updated)
                        completion(true)
                    }
                } else {
                    SeldaroLogger.e("ProductSubCategoryViewModel", "update: null response or payload")
                    completion(false)
                }
            }
        }
    }

    fun deleteSubCategory(id: String, completion: (Boolean) -> Unit) {
        val request = DeleteSubCategoryRequest(id)

        startLoading()
        scope.launch {
            ProductSubCategoryNetwork.shared().delete(request) { response ->
                stopLoading()
                // Success is judged only by the status string; no payload is read.
                if (response?.status == "SUCCESS") {
                    scope.launch {
                        // Drops every entry with this id, so duplicates are removed too.
                        val newList = allSubCategory.value.filter { it.id != id }
                        repository.emitSubCategoryLiveData(newList)
                        // Removes the stored row by id through the generic collection, using the
                        // sub-category serializer to identify the stored type.
                        DatabaseCollection().delete(id, ProductSubCategory.serializer())
                        completion(true)
                    }
                } else {
                    SeldaroLogger.e("ProductSubCategoryViewModel", "deleteSubCategory: null response or failed status")
                    completion(false)
                }
            }
        }
    }
}
