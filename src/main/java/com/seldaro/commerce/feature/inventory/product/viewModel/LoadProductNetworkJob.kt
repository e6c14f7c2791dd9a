/*
 * Fetches products from the network, stores the payload locally, and then reloads the whole
 * product list from storage. It also refreshes prices for the model's current business. A null
 * payload sets the error text, and any other payload clears it.
 */
package com.seldaro.commerce.feature.inventory.product.viewModel

import com.seldaro.commerce.feature.inventory.product.network.ProductNetwork
import com.seldaro.core.feature.product.network.RetrieveProductRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.storage.table.inventory.product.ProductDatabaseTable

internal suspend fun loadProductNetworkJob(request: RetrieveProductRequest, model: ProductViewModel) {
    ProductNetwork.shared().retrieve(request) { retrievedProduct ->
        // Network call ended, stop loading
        model.stopLoading()
        val products = retrievedProduct?.payload
        if (products == null) {
            SeldaroLogger.e("ProductViewModel", "loadProduct: null response or payload")
            model._error.value = "Failed to load products"
        } else {
            model._error.value = null
        }

        // Reload from storage and refresh prices once the insert completes
        ProductDatabaseTable().insert(products) {
            model.loadProductsFromStorage()
            // Prices are loaded for model.business.id, the business the model currently holds, not
            // for an id passed in.
            model.priceViewModel.loadPricesForBusiness(model.business.id)
        }
    }
}
