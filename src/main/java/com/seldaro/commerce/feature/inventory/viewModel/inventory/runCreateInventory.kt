/*
 * Creates a product price, stores it locally, then creates an inventory that refers to that price,
 * and reports the outcome through callBack. The price request must succeed first, because the
 * inventory request needs the stored price's id. A successful inventory response is inserted into
 * the local database table and prepended to the repository list by emitWithCreatedInventory.
 * Failure paths stop loading, pass false to callBack, and log the error except when no price was
 * received.
 */
package com.seldaro.commerce.feature.inventory.viewModel.inventory

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.commerce.feature.inventory.network.inventory.InventoryNetwork
import com.seldaro.commerce.feature.inventory.productPrice.network.ProductPriceNetwork
import com.seldaro.commerce.feature.inventory.productPrice.repository.ProductPriceRepository
import com.seldaro.core.feature.inventory.inventory.network.CreateInventoryRequest
import com.seldaro.core.feature.product.model.ProductPrice
import com.seldaro.core.feature.product.network.CreateProductPriceRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.storage.table.inventory.InventoryDatabaseTable
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlinx.coroutines.launch

suspend fun InventoryViewModel.runCreateInventory(
    createPriceRequest: CreateProductPriceRequest,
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
    callBack: (Boolean) -> Unit,
) {
    try {
        // The created price is delivered through the callback
        var priceRef: ProductPrice? = null
        // priceRef is read right after create returns, so only a price delivered by that point is
        // used.
        ProductPriceNetwork.shared().create(createPriceRequest) { createdPrice ->
            priceRef = createdPrice
        }

        // With no price, loading stops, the caller gets false, and no inventory request is sent.
        val price = priceRef ?: run {
            stopLoading()
            callBack(false)
            return
        }

        // The price is stored locally before the inventory request, whether or not that request
        // later succeeds.
        ProductPriceRepository.shared().addOrUpdate(price)

        // The inventory refers to the stored price by price.id.
        val request = CreateInventoryRequest(
            userId = AuthHandler.shared().userId,
            businessId = business.id,
            storeId = storeId,
            categoryId = categoryId,
            subCategoryId = subCategoryId,
            name = name,
            description = description,
            productId = productId,
            productPriceId = price.id,
            model = model,
            barCode = barcode,
            brandId = brandId,
            tagId = tagId,
            uomId = uomId,
            colorId = colorId,
            quantity = qty,
            sizeId = sizeId,
            discountId = discountId,
            couponId = couponId,
        )

        // Loading stops in this callback on both outcomes, so the caller's spinner ends once the
        // server answers.
        InventoryNetwork.shared().create(request) { response ->
            stopLoading()
            // A null response, a null payload or a payload with an empty id all take the failure
            // branch below.
            response?.payload?.takeIf { !it.id.isEmpty() }?.let { inventory ->
                InventoryDatabaseTable().insert(inventory)
                // The list update runs in a new coroutine on scope, so callBack(true) can run
                // before the repository list shows the new inventory.
                scope.launch {
                    emitWithCreatedInventory(inventory)
                }
                callBack(true)
            } ?: run {
                SeldaroLogger.e("InventoryViewModel", "createInventory: null response or payload")
                callBack(false)
            }
        }
    } catch (e: Exception) {
        // Cancellation is rethrown so a cancelled coroutine ends normally instead of being logged
        // and reported as a failed create.
        if (e is CancellationException) throw e
        SeldaroLogger.e("InventoryViewModel", "Failed to create inventory", e)
        stopLoading()
        callBack(false)
    }
}
