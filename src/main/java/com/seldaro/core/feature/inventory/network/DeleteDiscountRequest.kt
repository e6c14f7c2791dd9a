package com.seldaro.core.feature.inventory.network

import kotlinx.serialization.Serializable

/** Request for deleting a discount */
@Serializable
data class DeleteDiscountRequest(
    val id: String = ""
)
