/*
 * Serializable create-discount reply; status and message default to empty, and the Discount
 * payload to null, when absent.
 */
package com.seldaro.core.feature.inventory.discount.network

import com.seldaro.core.feature.inventory.discount.model.Discount
import kotlinx.serialization.Serializable

@Serializable
data class CreateDiscountResponse(
    val status: String = "",
    val message: String = "",
    val payload: Discount? = null
)
