/*
 * Serializable response holding a status, a message and a list of Discount items; the defaults let
 * decoding accept bodies that omit any field.
 */
package com.seldaro.core.feature.inventory.discount.network

import com.seldaro.core.feature.inventory.discount.model.Discount
import kotlinx.serialization.Serializable

@Serializable
data class RetrieveDiscountResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<Discount> = emptyList()
)
