/*
 * Serializable request pairing a business id with a store id, both defaulting to empty strings.
 */
package com.seldaro.core.feature.inventory.discount.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveDiscountRequest(
    val businessId: String = "",
    val storeId: String = ""
)
