/*
 * Serializable body for a discount update; every field, including the id and the business, store
 * and user ids, defaults to an empty string.
 */
package com.seldaro.core.feature.inventory.discount.network

import kotlinx.serialization.Serializable

@Serializable
data class UpdateDiscountRequest(
    val name: String = "",
    val id: String = "",
    val amount: String = "",
    val description: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val userId: String = "",
)
