package com.seldaro.core.feature.digital.network

import com.seldaro.core.feature.digital.model.DigitalDelivery
import kotlinx.serialization.Serializable

// ---- List payload response ----

@Serializable
data class DigitalDeliveryListResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<DigitalDelivery>? = null,
)
