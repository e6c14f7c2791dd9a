/*
 * Asks the network to delete a product and reports through the callback whether the response came
 * back with status SUCCESS. Loading stops first, whatever the outcome.
 */
package com.seldaro.commerce.feature.inventory.product.viewModel

import com.seldaro.commerce.feature.inventory.product.network.ProductNetwork
import com.seldaro.core.feature.product.model.Product
import com.seldaro.core.feature.product.network.DeleteProductRequest
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.launch

internal suspend fun deleteProductNetworkJob(request: DeleteProductRequest, model: ProductViewModel, callBack: (Boolean) -> Unit, product: Product){
    ProductNetwork.shared().delete(request){delRes ->
        // Network call ended, stop loading
        model.stopLoading()
        if(delRes == null || delRes.status != "SUCCESS"){
            SeldaroLogger.e("ProductViewModel","deleteProduct: null response or failed status")
            callBack(false)
        }else{
            // The list update runs in its own coroutine, so the callback can report true before
            // the product has left the repository lists.
            model.scope.launch {
                deleteProductPublishJob(model, product)
            }
            callBack(true)
        }
    }
}
