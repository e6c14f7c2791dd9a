/*
 * Holds the fields of a product update as one flat serializable value, with service fields such as
 * duration, booking and cancellation settings beside the plain product fields. Every field has a
 * default, so a caller sets only what it knows and the rest stay empty strings, nulls or an empty
 * list.
 */
package com.seldaro.core.feature.product.network

import com.seldaro.core.util.getCurrentDateTimeInISO
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each timestamp default calls getCurrentDateTimeInISO when an instance is built without it, while
 * copy() keeps the values already held; _v is written and read under the key "V".
 */
@Serializable
data class UpdateProductRequest(

    val id: String = "",

    val productId: Long? = null,

    val productType: String = "Product",

    val userId: String = "",

    val businessId: String = "",

    val storeId: String = "",

    val categoryId: String = "",

    val subCategoryId: String = "",

    val isDeleted: Int? = null,

    val isBlacklisted: Int? = null,

    val name: String = "",

    val quantity: Long? = null,

    val description: String = "",

    val manageInventory: Int? = null,

    val productPriceId: String = "",

    val productTypeEnum: String = "PRODUCT",

    val serviceDurationMinutes: Int? = null,

    val servicePricingModel: String = "",

    val serviceCategory: String = "",

    val requiresAppointment: Boolean? = null,

    val maxConcurrentBookings: Int? = null,

    val advanceBookingDays: Int? = null,

    val cancellationPolicy: String = "",

    val cancellationHoursBefore: Int? = null,

    val homeServiceAvailable: Boolean? = null,

    val serviceAreaRadiusKm: Double? = null,

    val sku: String = "",

    val barcode: String = "",

    val tags: List<String> = emptyList(),

    val brandId: String = "",

    val hsn: String = "",

    val createdAt: String = getCurrentDateTimeInISO(),

    val updatedAt: String = getCurrentDateTimeInISO(),

    @SerialName("V")
    val _v: Int? = null
)
