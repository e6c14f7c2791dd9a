/*
 * Holds one stock movement of a product within a business and store, with the quantities before
 * and after it; every field defaults to an empty string or zero.
 */
package com.seldaro.core.feature.inventory.movement.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Because every property has a default, decoding accepts input with any of these keys missing.
 */
@Serializable
data class InventoryMovement(
    val inventoryId: String = "",
    val productId: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val movementType: String = "",
    val quantity: Long = 0,
    val referenceId: String = "",
    val referenceType: String = "",
    val fromLocation: String = "",
    val toLocation: String = "",
    val notes: String = "",
    val performedBy: String = "",
    val previousQuantity: Long = 0,
    val newQuantity: Long = 0
) : BaseDataClass()
