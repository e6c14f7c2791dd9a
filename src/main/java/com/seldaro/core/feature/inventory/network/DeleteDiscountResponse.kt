package com.seldaro.core.feature.inventory.network

import kotlinx.serialization.Serializable

// ---- Discounts ----

@Serializable
internal data class DeleteDiscountResponse(
    val status: String = "",
    val message: String = ""
)
