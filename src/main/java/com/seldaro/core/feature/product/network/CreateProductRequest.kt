/*
 * Describes the body sent to create a catalogue item, either a physical product or a bookable
 * service, as one flat kotlinx.serialization data class. Every field has a default, so callers
 * name only the fields they set, and service fields such as booking limits sit beside product
 * fields.
 */
package com.seldaro.core.feature.product.network

import com.seldaro.core.util.getCurrentDateTimeInISO
import kotlin.time.Clock
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults are evaluated on each construction: productId takes the current epoch milliseconds, and
 * createdAt and updatedAt take the current ISO time unless passed. _v is written under the key V,
 * and whether default-valued fields reach the JSON depends on the Json instance's encodeDefaults
 * setting.
 */
@Serializable
data class CreateProductRequest(
    // ===== Identity / ownership =====
    val productId: Long = Clock.System.now().toEpochMilliseconds(),
    val productType: String = "Product",

    val userId: String = "",
    val businessId: String = "",
    val storeId: String = "",

    val categoryId: String = "",
    val subCategoryId: String = "",

    val isDeleted: Int = 0,
    val isBlacklisted: Int = 0,

    // ===== Core product fields =====
    val name: String = "",
    val quantity: Long = 0,
    val description: String = "",

    // ===== Inventory / pricing =====
    val manageInventory: Int = 0,
    val productPriceId: String = "",

    // ===== Service-specific fields =====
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

    // ===== Catalogue helpers =====
    val sku: String = "",
    val barcode: String = "",
    val tags: List<String> = emptyList(),
    val brandId: String = "",
    val hsn: String = "",

    // ===== Audit / metadata =====
    val createdAt: String = getCurrentDateTimeInISO(),
    val updatedAt: String = getCurrentDateTimeInISO(),

    @SerialName("V")
    val _v: Int = 0
)
