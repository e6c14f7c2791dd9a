package com.seldaro.commerce.feature.inventory.product.viewModel

import com.seldaro.commerce.feature.inventory.product.network.ProductNetwork
import com.seldaro.core.feature.product.network.RetrieveProductRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.storage.table.inventory.product.ProductDatabaseTable
import kotlinx.coroutines.launch

internal suspend fun loadMoreNetworkJob(request: RetrieveProductRequest, model: ProductViewModel, nextPage: Int) {
    ProductNetwork.shared().fetchPaginated(request) { response ->
        // Network call ended, stop the load-more indicator
        model._isLoadingMore.value = false
        // A null response is a failed request: the error is set and paging stays open, so the
        // same page can be asked for again.
        if(response == null){
            model._error.value = "Failed to load more products"
            return@fetchPaginated
        }
        val payload = response?.payload
        // An empty or missing payload marks the end of pagination, and the page number is not
        // advanced.
        if(payload != null && payload.isNotEmpty()) {
            model._currentPage.value = nextPage
            // Save the page to local storage, then merge it into the in-memory list
            ProductDatabaseTable().insert(payload) {
                model.scope.launch {
                    loadMorePublishJob(model, payload = payload)
                }
            }
        }else{
            model._hasMorePages.value = false
            SeldaroLogger.d("ProductViewModel", "loadMore page=$nextPage: no more data")
        }
    }
}
