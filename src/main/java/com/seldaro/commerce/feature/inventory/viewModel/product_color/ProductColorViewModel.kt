/*
 * Manages one business's product colors. The color list and selected banner color are read
 * straight from the repository's state flows, and this class only pushes new lists into it.
 * Loading reads the local color table first and asks the network only when the current list is
 * empty. Create, update and delete each call the network and report through a Boolean completion;
 * on success they emit an edited copy of the current list and then write the change to local
 * storage.
 */
package com.seldaro.commerce.feature.inventory.viewModel.product_color

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.business.feature.businessStore.repository.BusinessStoreRepository
import com.seldaro.commerce.feature.inventory.network.product_color.ProductColorNetwork
import com.seldaro.commerce.feature.inventory.repository.ProductColorRepository
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.business.business.model.Business
import com.seldaro.core.feature.inventory.color.model.ProductColor
import com.seldaro.core.feature.inventory.color.network.CreateColorRequest
import com.seldaro.core.feature.inventory.color.network.CreateColorResponse
import com.seldaro.core.feature.inventory.color.network.RetrieveProductColorRequest
import com.seldaro.core.feature.inventory.color.network.RetrieveProductColorResponse
import com.seldaro.core.feature.inventory.color.network.UpdateColorRequest
import com.seldaro.core.feature.inventory.color.network.UpdateColorResponse
import com.seldaro.core.feature.inventory.network.DeleteColorRequest
import com.seldaro.core.feature.inventory.network.DeleteColorResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.storage.collection.DatabaseCollection
import com.seldaro.storage.table.inventory.product_color.ProductColorDatabaseTable
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * The repository defaults to the one resolved from Koin, so tests or callers can pass their own.
 */
class ProductColorViewModel(
    val business: Business,
    val repository: ProductColorRepository = SeldaroKoin.koin.get()
): AppViewModel(
) {
    /**
     * Supplies the selected store's id to the create and update requests.
     */
    private val storeRepository: BusinessStoreRepository = SeldaroKoin.koin.get()

    /**
     * Each read goes to the repository, so this class keeps no copy of the list.
     */
    val allProductColor: StateFlow<List<ProductColor>>
        get() = repository.allProductColor
    val selectedBannerProductColor: StateFlow<ProductColor?>
        get() = repository.selectedBannerProductColor

    fun loadAllColor() {
        fetchAllColor()
    }

    private fun loadFromStorage() {
        // Stored colors are looked up by the business id and emitted into the repository from the
        // callback.
        ProductColorDatabaseTable().retrieve(id = business.id) { data ->
            scope.launch{
                repository.emitProductColorLiveData(data)
            }
        }
    }

    fun fetchAllColor() {
        loadFromStorage()
        // The emptiness check reads the flow's value at this moment. It therefore depends on what
        // had already been emitted when this line runs.
        if(allProductColor.value.isEmpty()) {
            val request = RetrieveProductColorRequest(business.id)
            scope.launch {
                // The network response is emitted only when its payload is non-null; otherwise the
                // failure is logged and the list is left as it was.
                ProductColorNetwork.shared().retrieve(request = request) { response: RetrieveProductColorResponse? ->
                    stopLoading()
                    scope.launch{
                        if (response?.payload != null) {
                            repository.emitProductColorLiveData(response.payload)
                        } else {
                            SeldaroLogger.e("ProductColorViewModel", "fetchAllColor: null response or payload")
                        }
                    }
                    // This insert sits outside the null check above and receives the payload as it
                    // came back.
                    ProductColorDatabaseTable().insert(response?.payload)
                }
            }
        }
    }

    fun getColorById(
        id: String?,
        callback: (ProductColor?) -> Unit
    ) {
        // A null id is searched as an empty string.
        ProductColorDatabaseTable().find(id = id ?: "") { color ->
            scope.launch{
                callback(color)
            }
        }
    }

    fun createNewColor(
        name: String,
        code: String,
        hex: String,
        description: String,
        completion: (Boolean) -> Unit

    ) {
        val request = CreateColorRequest(
            name,code,hex,description,business.id,storeRepository.selectedStore.value.id,AuthHandler.shared().userId
        )
        // The loading state starts here, and each network callback below stops it first, whether
        // the call succeeded or failed.
        startLoading()
        scope.launch{
            ProductColorNetwork.shared().create(request = request) { response: CreateColorResponse? ->
                stopLoading()
                // A reply counts as failed when it is null or its payload has a null or empty id;
                // the caller then gets false and nothing is stored.
                if (response == null || response.payload?.id.isNullOrEmpty()) {
                    SeldaroLogger.e("ProductColorViewModel", "createNewColor: null response or payload")
                    completion(false)
                    return@create
                }
                response.payload?.let { payload ->
                    scope.launch {
                        // The new color is added to the end of a copy of the current list, with no
                        // check for an existing entry with the same id. For example, [A, B]
                        // becomes [A, B, C].
                        val updatedColors = allProductColor.value.toMutableList()
                        updatedColors.add(payload)
                        repository.emitProductColorLiveData(updatedColors)
                        ProductColorDatabaseTable().insert(payload)
                        completion(true)
                    }
                }
            }
        }

    }

    fun updateColor(
        name: String,
        id: String,
        code: String,
        hex: String,
        description: String,
        completion: (Boolean) -> Unit

    ) {
        val request = UpdateColorRequest(
            name,id,code,hex,description,business.id,storeRepository.selectedStore.value.id,AuthHandler.shared().userId
        )
        startLoading()
        scope.launch{
            ProductColorNetwork.shared().update(request = request) { response: UpdateColorResponse? ->
                stopLoading()
                if (response == null || response.payload?.id.isNullOrEmpty()) {
                    SeldaroLogger.e("ProductColorViewModel", "updateColor: null response or payload")
                    completion(false)
                    return@update
                }
                response.payload?.let { updatedColor ->
                    scope.launch {
                        // Only entries whose id matches are swapped. For example, with [red(1),
                        // blue(2)] and an updated blue(2), the result is [red(1), blue'(2)]. If no
                        // id matches, the list stays the same, but the color is still written to
                        // the table.
                        val updatedColors = allProductColor.value.map { color ->
                            if (color.id == updatedColor.id) updatedColor else color
                        }
                        repository.emitProductColorLiveData(updatedColors)
                        ProductColorDatabaseTable().insert(updatedColor)
                        completion(true)
                    }
                }
            }
        }
    }

    fun deleteColor(
        id: String,
        completion: (Boolean) -> Unit

    ) {
        val request = DeleteColorRequest(
            id
        )
        startLoading()
        scope.launch{
            ProductColorNetwork.shared().delete(request = request) { response: DeleteColorResponse? ->
                stopLoading()
                // Only a status exactly equal to "SUCCESS" counts as success. A null response
                // gives a null status, so it takes the failure path.
                if (response?.status != "SUCCESS") {
                    SeldaroLogger.e("ProductColorViewModel", "deleteColor: null response or failed status")
                    completion(false)
                    return@delete
                }
                scope.launch{
                    // Every entry with the deleted id is removed from the in-memory list before
                    // the stored record is deleted by id.
                    val updatedColors = allProductColor.value.filter { it.id != id }
                    repository.emitProductColorLiveData(updatedColors)
                    DatabaseCollection().delete(id, ProductColor.serializer())
                    completion(true)
                }
            }
        }
    }
}
