package com.seldaro.business.feature.customer.viewModel

import com.seldaro.business.feature.customer.network.CustomerNetwork
import com.seldaro.core.feature.customer.network.FetchCustomerRequest
import com.seldaro.core.feature.customer.network.FetchCustomerResponse
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.launch

/** Action — paginated customer fetch triggered by loadMore(). */
internal class LoadMoreAction(
    private val request: FetchCustomerRequest,
    private val model: CustomerViewModel,
    private val nextPage: Int,
) {
    suspend fun run() {
        CustomerNetwork.shared().fetchPaginated(request) { response: FetchCustomerResponse? ->
            model._isLoadingMore.value = false
            // A null response is a failed request, so the same page can be asked for again.
            if (response == null) return@fetchPaginated
            val payload = response.payload
            if (!payload.isNullOrEmpty()) {
                // The page counter advances only for a non-empty page. This happens before the
                // append finishes, so a null or empty response keeps the last loaded page.
                model._currentPage.value = nextPage
                model.scope.launch {
                    AppendMoreCustomersAction(payload, model).run()
                }
            } else {
                // An empty page means there is nothing left to load
                model._hasMorePages.value = false
                SeldaroLogger.d("CustomerViewModel", "loadMore page=$nextPage: no more data")
            }
        }
    }
}
