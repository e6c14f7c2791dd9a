/*
 * Creates a product in two network steps: first a price, which is saved through the price
 * repository, then the product, which refers to that price's id. If the price step fails, the
 * function ends early with callBack(false). The product step's callback stores the returned
 * payload in the product table and prepends it to the in-memory lists. The caller's callback gets
 * true only after both calls succeed.
 */
package com.seldaro.commerce.feature.inventory.product.viewModel

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.commerce.feature.inventory.product.network.ProductNetwork
import com.seldaro.commerce.feature.inventory.productPrice.network.ProductPriceNetwork
import com.seldaro.commerce.feature.inventory.productPrice.repository.ProductPriceRepository
import com.seldaro.core.feature.product.model.ProductPrice
import com.seldaro.core.feature.product.network.CreateProductPriceRequest
import com.seldaro.core.feature.product.network.CreateProductRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.storage.table.inventory.product.ProductDatabaseTable
import kotlin.time.Clock
import kotlinx.coroutines.launch

// Purpose: Orchestrates creating a price first then the product, and finally performs side-effects (DB insert, list update).
suspend fun ProductViewModel.sendCreateNewProduct(
    createPriceRequest: CreateProductPriceRequest,
    productType: String,
    storeId: String,
    categoryId: String,
    subCategoryId: String,
    name: String, qty: Long, description: String,
    manageInventory: Int, productTypeEnum: String,
    serviceDurationMinutes: Int, servicePricingModel: String,
    serviceCategory: String, requiresAppointment: Boolean,
    maxConcurrentBookings: Int, advanceBookingDays: Int,
    cancellationPolicy: String, cancellationHoursBefore: Int,
    homeServiceAvailable: Boolean, serviceAreaRadiusKm: Double,
    sku: String, barcode: String, tags: List<String>, brandId: String,
    hsn: String,
    callBack: (Boolean) -> Unit
) {
    // 1) Call ProductPriceNetwork.create and wait for callback value
    var createdProductPrice: ProductPrice? = null
    // The price is captured from the callback, so the check below sees it only if the callback has
    // run by the time create returns. Otherwise the step counts as a failed creation.
    ProductPriceNetwork.shared().create(request = createPriceRequest) { createResponse ->
        createdProductPrice = createResponse
    }

    // If price creation failed, inform and return
    if (createdProductPrice == null) {
        SeldaroLogger.e("ProductViewModel", "createNewProduct: ProductPrice creation failed")
        // No product call follows on this path, so loading must be stopped here; otherwise only
        // the product callback stops it.
        stopLoading()
        callBack(false)
        return
    }

    // A var captured and changed in a lambda cannot be smart-cast, so the elvis gives a non-null
    // local.
    val productPrice = createdProductPrice ?: return
    // Insert/persist price into DB
    ProductPriceRepository.shared().addOrUpdate(price = productPrice)

    // 2) Build product creation request using the created price id
    val cachedUserId = AuthHandler.shared().userId

    // Links the product to the saved price through productPrice.id. userId comes from the auth
    // handler and businessId from the view model's business.
    val request = CreateProductRequest(
        productType = productType,
        userId = cachedUserId,
        businessId = business.id,
        storeId = storeId,
        categoryId = categoryId,
        subCategoryId = subCategoryId,
        name = name,
        quantity = qty,
        description = description,
        manageInventory = manageInventory,
        productPriceId = productPrice.id,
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

    // 3) Call product creation network API
    ProductNetwork.shared().create(request) { response ->
        stopLoading()
        val resp = response

        // If creation failed, notify
        if (resp?.payload == null || resp.payload?.productId.toString().isEmpty()) {
            // Covers no response, no payload, or an empty product id. The price saved earlier
            // stays in the repository.
            SeldaroLogger.e("ProductViewModel", "createNewProduct: null response or payload")
            callBack(false)
            return@create
        }

        // 4) Persist to local DB (side-effect)
        ProductDatabaseTable().insert(resp.payload)

        val payload = resp.payload ?: return@create

        // 5) Update in-memory lists (add to available lists)
        scope.launch {
            // Launched on scope, so callBack(true) below can run before the product reaches the
            // lists.
            addProductToAllProducts(payload)
        }

        // Success!
        callBack(true)
    }
}
