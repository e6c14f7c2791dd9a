/*
 * Updates a product in two network steps: first its price, then the product record, which points
 * at the new price through its id. A returned price is cached in the price repository before the
 * product request is built. A successful product response is stored in the local product table and
 * emitted through the view model's coroutine scope. The caller's callback gets true only when both
 * steps return a result.
 */
package com.seldaro.commerce.feature.inventory.product.viewModel

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.commerce.feature.inventory.product.network.ProductNetwork
import com.seldaro.commerce.feature.inventory.productPrice.network.ProductPriceNetwork
import com.seldaro.commerce.feature.inventory.productPrice.repository.ProductPriceRepository
import com.seldaro.core.feature.product.model.ProductPrice
import com.seldaro.core.feature.product.network.UpdateProductPriceRequest
import com.seldaro.core.feature.product.network.UpdateProductRequest
import com.seldaro.core.feature.product.network.UpdateProductResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.storage.table.inventory.product.ProductDatabaseTable
import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlinx.coroutines.launch

@OptIn(ExperimentalTime::class)
suspend fun updateProductWithPrice(
    updatePriceRequest: UpdateProductPriceRequest,
    viewModel: ProductViewModel,
    id: String,
    productType: String,
    storeId: String,
    categoryId: String,
    subCategoryId: String,
    name: String,
    qty: Long,
    description: String,
    manageInventory: Int,
    productTypeEnum: String,
    serviceDurationMinutes: Int,
    servicePricingModel: String,
    serviceCategory: String,
    requiresAppointment: Boolean,
    maxConcurrentBookings: Int,
    advanceBookingDays: Int,
    cancellationPolicy: String,
    cancellationHoursBefore: Int,
    homeServiceAvailable: Boolean,
    serviceAreaRadiusKm: Double,
    sku: String,
    barcode: String,
    tags: List<String>,
    brandId: String,
    hsn: String,
    callBack: (Boolean) -> Unit
) {
    // Holds the price delivered by the update callback so it can be checked after update returns.
    var updatedPrice: ProductPrice? = null
    ProductPriceNetwork.shared().update(updatePriceRequest) { price ->
        updatedPrice = price
    }
    // With no price, the flow stops here: loading ends, callBack gets false, and no product
    // request is sent.
    if (updatedPrice == null) {
        SeldaroLogger.e("ProductViewModel", "updateProduct: ProductPrice update failed")
        viewModel.stopLoading()
        callBack(false)
    } else {
        // Copies the captured var into a local val, because Kotlin cannot smart-cast a var
        // captured by a lambda to non-null.
        val price = updatedPrice ?: return
        ProductPriceRepository.shared().addOrUpdate(price)

        val userId = AuthHandler.shared().userId
        val businessId = viewModel.business.id
        // The saved price's id becomes productPriceId, linking the product to the price just
        // written.
        val priceId = price.id

        val request = UpdateProductRequest(
            id = id,
            productType = productType,
            userId = userId,
            businessId = businessId,
            storeId = storeId,
            categoryId = categoryId,
            subCategoryId = subCategoryId,
            name = name,
            quantity = qty,
            description = description,
            manageInventory = manageInventory,
            productPriceId = priceId,
            productTypeEnum = productTypeEnum,
            serviceDurationMinutes = serviceDurationMinutes,
            servicePricingModel = servicePricingModel,
            serviceCategory = serviceCategory,
            requiresAppointment = requiresAppointment,
            maxConcurrentBookings = maxConcurrentBookings,
            advanceBookingDays = advanceBookingDays,
            cancellationPolicy = cancellationPolicy,
            cancellationHoursBefore = cancellationHoursBefore,
            homeServiceAvailable = homeServiceAvailable,
            serviceAreaRadiusKm = serviceAreaRadiusKm,
            sku = sku,
            barcode = barcode,
            tags = tags,
            brandId = brandId,
            hsn = hsn
        )
        ProductNetwork.shared().update(request) { response ->
            handleUpdateProductResponse(viewModel, callBack, response)
        }
    }
}

/**
 * Finishes the product update: loading is stopped first, then the result is judged by the returned
 * product's id.
 */
private fun handleUpdateProductResponse(
    model: ProductViewModel,
    function: (Boolean) -> Unit,
    response: UpdateProductResponse?
) {
    model.stopLoading()
    // Success needs a non-null response, payload and product with a non-empty id; for example, a
    // product whose id is "" is reported as failure.
    if (response?.payload?.product?.id?.isNotEmpty() == true) {
        val product = response.payload?.product ?: return
        ProductDatabaseTable().insert(product)
        // The emit is launched rather than awaited, so function(true) can run before the emission
        // finishes.
        model.scope.launch { model.updateProductEmit(product) }
        function(true)
    } else {
        SeldaroLogger.e("ProductViewModel", "updateProduct: null response or payload")
        function(false)
    }
}
