package com.seldaro.core.feature.inventory.location.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Link between a storage location and a product/inventory, with the quantity
 * held there and whether it is the primary location.
 */
@Serializable
data class BinAssignment(
    val locationId: String = "",
    val productId: String = "",
    val inventoryId: String = "",
    val quantity: Long = 0,
    val isPrimary: Int = 0,
) : BaseDataClass()
