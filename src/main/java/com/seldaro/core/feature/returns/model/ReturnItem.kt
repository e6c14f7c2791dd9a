package com.seldaro.core.feature.returns.model

import kotlinx.serialization.Serializable

// region Model

@Serializable
data class ReturnItem(
    val orderItemId: String = "",
    val productId: String = "",
    val productName: String = "",
    val quantity: Int = 0,
    val condition: String = "",
    val reason: String = ""
)

// endregion
