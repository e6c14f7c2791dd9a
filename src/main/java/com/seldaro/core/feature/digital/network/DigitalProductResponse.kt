/*
 * Decoded response whose status and message default to empty strings and whose payload stays null,
 * so any of the three may be absent from the input.
 */
package com.seldaro.core.feature.digital.network

import com.seldaro.core.feature.digital.model.DigitalProduct
import kotlinx.serialization.Serializable

@Serializable
data class DigitalProductResponse(
    val status:  String         = "",
    val message: String         = "",
    val payload: DigitalProduct? = null,
)
