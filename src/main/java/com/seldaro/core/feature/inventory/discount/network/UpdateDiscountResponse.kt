/*
 * Serializable reply to a discount update: status and message default to empty strings, and the
 * Discount payload defaults to null.
 */
package com.seldaro.core.feature.inventory.discount.network

import com.seldaro.core.feature.inventory.discount.model.Discount
import kotlinx.serialization.Serializable

@Serializable
data class UpdateDiscountResponse(
    val status: String = "",
    val message: String = "",
    val payload: Discount? = null,
)
