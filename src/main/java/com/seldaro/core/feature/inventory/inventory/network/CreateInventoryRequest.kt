/*
 * Holds the fields for creating an inventory entry as a kotlinx-serializable data class, with
 * every property defaulted so callers set only what they need.
 */
package com.seldaro.core.feature.inventory.inventory.network

import com.seldaro.core.util.currentDateTimeInISO
import kotlin.time.Clock
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults are evaluated at each construction, so inventoryId takes the epoch milliseconds of the
 * moment the object is built, and _v is serialized under the key V.
 */
@Serializable
data class CreateInventoryRequest(
    val inventoryId: Long = Clock.System.now().toEpochMilliseconds(),
    val userId: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val categoryId: String = "",
    val subCategoryId: String = "",
    val name: String = "",
    val description: String = "",
    val productId: String = "",
    val productPriceId: String = "",
    val model: String = "",
    val barCode: String = "",
    val brandId: String = "",
    val tagId: String = "",
    val uomId: String = "",
    val colorId: String = "",
    val quantity: Long = 0,
    val sizeId: String = "",
    val discountId: String = "",
    val couponId: String = "",
    val ShortCode: String = "",
    val isDeleted: Int = 0,
    val createdAt: String = currentDateTimeInISO,
    val updatedAt: String = currentDateTimeInISO,
    @SerialName("V") val _v: Int = 0,
)
