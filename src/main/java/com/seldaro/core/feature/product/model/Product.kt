/*
 * Holds a serializable product or service record and turns it into a cart item. Every field has a
 * default, so any subset can be built or decoded. toCartItem reads the inherited id and
 * productPriceId to fill a new CartItem.
 */
package com.seldaro.core.feature.product.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.feature.cart.model.CartItem
import kotlinx.serialization.Serializable
import kotlin.time.Clock

/**
 * productId defaults to the creation time in epoch milliseconds. The service defaults are one
 * concurrent booking, 30 days of advance booking and a 24-hour cancellation window.
 */
@Serializable
data class Product(
    val productId: Long = Clock.System.now().toEpochMilliseconds(),

    val productType: String = "",
    val appId: String = "",
    val userId: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val categoryId: String = "",
    val subCategoryId: String = "",
    val isDeleted: Int = 0,
    val isBlacklisted: Int = 0,
    val name: String = "",
    val quantity: Long = 0,
    val description: String = "",
    val manageInventory: Int = 0,

    val productPriceId: String = "",

    // Service-specific fields
    val productTypeEnum: String = "PRODUCT",
    val serviceDurationMinutes: Int = 0,
    val servicePricingModel: String = "",
    val serviceCategory: String = "",
    val requiresAppointment: Boolean = false,
    val maxConcurrentBookings: Int = 1,
    val advanceBookingDays: Int = 30,
    val cancellationPolicy: String = "",
    val cancellationHoursBefore: Int = 24,
    val homeServiceAvailable: Boolean = false,
    val serviceAreaRadiusKm: Double = 0.0,

    // Product-specific fields
    val sku: String = "",
    val barcode: String = "",
    val tags: List<String> = emptyList(),
    val brandId: String = "",
    val hsn: String = "",
    val imageUrl: String? = null,
) : BaseDataClass() {

    /**
     * Both productId and the inventory fallback come from the inherited id, not the productId
     * field. With inventoryId "" and id "p1", inventoryId and item.id both become "p1".
     */
    fun toCartItem(inventoryId: String): CartItem {
        // Falls back to the product id when no inventory id is given
        val resolvedInventoryId = inventoryId.ifEmpty { id }
        // uniqueId is the current epoch milliseconds, so two items made in the same millisecond
        // share it.
        val item = CartItem(
            uniqueId = Clock.System.now().toEpochMilliseconds(),
            productId = id,
            inventoryId = resolvedInventoryId,
            priceId = productPriceId,
        )
        // Set after construction, so the cart item's id always equals its resolved inventoryId.
        item.id = resolvedInventoryId
        return item
    }
}
