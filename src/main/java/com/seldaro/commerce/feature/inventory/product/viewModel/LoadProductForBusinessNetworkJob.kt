/*
 * Fetches a business's products from the network, saves the payload to local storage, and then
 * reloads that business's products and prices from there. Loading stops, and the error text is set
 * or cleared, before the insert starts.
 */
package com.seldaro.commerce.feature.inventory.product.viewModel

import com.seldaro.commerce.feature.inventory.product.network.ProductNetwork
import com.seldaro.core.feature.product.network.RetrieveProductRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.storage.table.inventory.product.ProductDatabaseTable

internal suspend fun loadProductForBusinessNetworkJob(
    request: RetrieveProductRequest,
    model: ProductViewModel,
    id: String,
    onSettled: (() -> Unit)?
) {
    ProductNetwork.shared().retrieve(request) { retrievedProducts ->
        // Network call ended, stop loading
        model.stopLoading()
        val products = retrievedProducts?.payload
        if (products == null) {
            SeldaroLogger.e("ProductViewModel", "loadProductForBusiness: null response or payload")
            model._error.value = "Failed to load products"
        } else {
            model._error.value = null
        }
        // Reload from storage and refresh prices once the insert completes
        ProductDatabaseTable().insert(products){
            model.loadProductsForBusinessFromStorage(id)
            model.priceViewModel.loadPricesForBusiness(id)
            // Notify the caller, if any
            onSettled?.invoke()
        }
    }
}
