/*
 * Sends a blacklist request and reports the outcome through the callback. Only a SUCCESS status
 * counts as success, and then the product is also removed from the in-memory lists; a null
 * response takes the failure path.
 */
package com.seldaro.commerce.feature.inventory.product.viewModel

import com.seldaro.commerce.feature.inventory.product.network.ProductNetwork
import com.seldaro.core.feature.inventory.blacklist.network.CreateBlacklistRequest
import com.seldaro.core.feature.product.model.Product
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.launch

suspend fun ProductViewModel.sendBlacklistRequest(
    createRequest: CreateBlacklistRequest,
    callBack: (Boolean) -> Unit,
    product: Product
)  {

    ProductNetwork.shared().blacklist(createRequest) { apiResponse ->
        stopLoading()
        if (apiResponse?.status == "SUCCESS") {

            // Removal runs in a launched coroutine, so callBack(true) may fire before the lists
            // change.
            scope.launch {
                removeProductFromAllProducts(product)
            }

            callBack(true)
            return@blacklist
        }

        SeldaroLogger.e("ProductViewModel", "blacklistProduct: null response or failed status")
        callBack(false)
    }
}
