package com.seldaro.core.feature.digital.network

import com.seldaro.core.feature.digital.model.DigitalProduct
import kotlinx.serialization.Serializable

/**
 * Wraps a list of [DigitalProduct] payloads with its status and message.
 */
@Serializable
data class DigitalProductListResponse(
    val status:  String = "",
    val message: String = "",
    val payload: List<DigitalProduct>? = null,
)
