/*
 * Holds one inventory reservation as a serializable value, storing quantity as an integer and
 * every other field as text.
 */
package com.seldaro.core.feature.inventory.reservation.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Because every property has a default, decoding input that omits a key still succeeds and leaves
 * that field empty or zero.
 */
@Serializable
data class InventoryReservation(
    val inventoryId: String = "",
    val productId: String = "",
    val quantity: Int = 0,
    val reservedFor: String = "",
    val reservationType: String = "",
    val expiresAt: String = "",
    val status: String = ""
) : BaseDataClass()
