package com.seldaro.core.feature.digital.network

import com.seldaro.core.feature.digital.model.DigitalDelivery
import kotlinx.serialization.Serializable

/**
 * Wraps a [DigitalDelivery] payload with its status and message.
 */
@Serializable
data class DigitalDeliveryResponse(
    val status:  String = "",
    val message: String = "",
    val payload: DigitalDelivery? = null,
)
