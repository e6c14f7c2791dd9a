package com.seldaro.core.feature.inventory.inventory.model

import com.seldaro.core.extension.BaseDataClass
import kotlin.time.Clock
import kotlinx.serialization.Serializable

/**
 * Represents an inventory item in the store.
 *
 * @property inventoryId Identifier, defaults to the current epoch milliseconds
 * @property productId Linked product identifier
 * @property businessId Business owner identifier
 * @property storeId Store where inventory is maintained
 * @property quantity Available stock
 */
@Serializable
data class Inventory(
    val inventoryId: Long = Clock.System.now().toEpochMilliseconds(),
    val productId: String = "",
    val userId: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val categoryId: String = "",
    val subCategoryId: String = "",
    val isDeleted: Int = 0,
    val name: String = "",
    val description: String = "",
    val model: String = "",
    val barCode: String = "",
    val brandId: String = "",
    val uomId: String = "",
    val colorId: String = "",
    val quantity: Long = 0,
    val reservedQuantity: Long = 0,
    val sizeId: String = "",
    val discountId: String = "",
    val couponId: String = "",
    val tagId: String = "",
    val maxQuantity: Long = 0,
    val minQuantity: Long = 0,
    val startRange: Long = 0,
    val endRange: Long = 0,
    val serialLength: Long = 0,
    val shortCode: String = "",
    val productPriceId: String = "",
) : BaseDataClass()
