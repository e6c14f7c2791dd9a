/*
 * Updates a product price and then its inventory record, and reports the outcome through callBack.
 * The price update runs first, and its result is cached in the price repository. That result's id
 * becomes the inventory request's productPriceId. The inventory response payload is written to the
 * local database table, then the in-memory list is refreshed and callBack(true) is invoked. The
 * null-price, null-payload and exception paths each stop loading and report false, while
 * cancellation is rethrown.
 */
package com.seldaro.commerce.feature.inventory.viewModel.inventory

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.commerce.feature.inventory.network.inventory.InventoryNetwork
import com.seldaro.commerce.feature.inventory.productPrice.network.ProductPriceNetwork
import com.seldaro.commerce.feature.inventory.productPrice.repository.ProductPriceRepository
import com.seldaro.core.feature.inventory.inventory.network.UpdateInventoryRequest
import com.seldaro.core.feature.product.model.ProductPrice
import com.seldaro.core.feature.product.network.UpdateProductPriceRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.storage.table.inventory.InventoryDatabaseTable
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

internal suspend fun InventoryViewModel.updateInventoryFlow(
    updatePriceRequest: UpdateProductPriceRequest,
    id: String,
    inventoryID: Long,
    storeId: String,
    categoryId: String,
    subCategoryId: String,
    name: String,
    description: String,
    productId: String,
    model: String,
    barcode: String,
    brandId: String,
    tagId: String,
    uomId: String,
    colorId: String,
    qty: Long,
    sizeId: String,
    discountId: String,
    couponId: String,
    callBack: (Boolean) -> Unit
) {
    try {
        // The network callback only records the result; it is checked once the call returns
        var updatedPrice: ProductPrice? = null
        // The price must be updated first because the inventory request below needs the id of the
        // returned price.
        ProductPriceNetwork.shared().update(updatePriceRequest) { result ->
            updatedPrice = result
        }

        val result = updatedPrice
        // A null here, whether nothing was delivered by the time of this check or null was
        // delivered, counts as failure, and no inventory request is sent.
        if (result == null) {
            SeldaroLogger.e("InventoryViewModel", "updateInventory: ProductPrice update failed")
            stopLoading()
            callBack(false)
            return
        }

        // Caches the returned price locally before the inventory step, so the cache holds it even
        // if that step fails.
        ProductPriceRepository.shared().addOrUpdate(result)

        // -------- Step 2: Update inventory --------
        val request = UpdateInventoryRequest(
            id = id,
            inventoryId = inventoryID,
            userId = AuthHandler.shared().userId,
            businessId = business.id,
            storeId = storeId,
            categoryId = categoryId,
            subCategoryId = subCategoryId,
            name = name,
            description = description,
            productId = productId,
            productPriceId = result.id,
            model = model,
            barCode = barcode,
            brandId = brandId,
            tagId = tagId,
            uomId = uomId,
            colorId = colorId,
            quantity = qty,
            sizeId = sizeId,
            discountId = discountId,
            couponId = couponId
        )

        // stopLoading runs at the top of this callback, so loading ends on both the null-payload
        // and success outcomes.
        InventoryNetwork.shared().update(request) { response ->
            stopLoading()
            val inventory = response?.payload
            if (inventory == null) {
                SeldaroLogger.e("InventoryViewModel", "updateInventory: null response or payload")
                callBack(false)
                return@update
            }
            // callBack(true) is invoked only from the table's completion callback, after the local
            // write.
            InventoryDatabaseTable().update(inventory) {
                // emitUpdatedInventories is suspend, so it is launched on scope, and
                // callBack(true) may run before the list is emitted.
                scope.launch {
                    emitUpdatedInventories(inventory)
                }
                callBack(true)
            }
        }
    } catch (ce: CancellationException) {
        throw ce // rethrow properly for coroutine cancellation
    } catch (e: Exception) {
        SeldaroLogger.e("InventoryViewModel", "Failed to update inventory", e)
        stopLoading()
        callBack(false)
    }
}
