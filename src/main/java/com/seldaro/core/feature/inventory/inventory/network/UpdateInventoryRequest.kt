/*
 * Describes the body of an inventory update request as a kotlinx serializable data class, with a
 * default for every field so a caller can set only the values it has.
 */
package com.seldaro.core.feature.inventory.inventory.network

import com.seldaro.core.util.getCurrentDateTimeInISO
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When an instance is built without createdAt or updatedAt, each calls getCurrentDateTimeInISO at
 * that moment, and _v is read and written under the serial name V.
 */
@Serializable
data class UpdateInventoryRequest(
    val id: String = "",
    val inventoryId: Long? = null,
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
    val quantity: Long? = null,
    val sizeId: String = "",
    val discountId: String = "",
    val couponId: String = "",
    val isDeleted: Int? = null,
    val createdAt: String = getCurrentDateTimeInISO(),
    val updatedAt: String = getCurrentDateTimeInISO(),
    @SerialName("V") val _v : Int? = null
)
