/*
 * Serializable create-discount body whose six string fields each default to empty when unset.
 */
package com.seldaro.core.feature.inventory.discount.network

import kotlinx.serialization.Serializable

@Serializable
data class CreateDiscountRequest(
    val name: String = "",
    val amount: String = "",
    val description: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val userId: String = ""
)
