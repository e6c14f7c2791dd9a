/*
 * Wraps one DigitalProduct so it serializes as a JSON object nested under the key digitalProduct.
 */
package com.seldaro.core.feature.digital.network

import com.seldaro.core.feature.digital.model.DigitalProduct
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CreateDigitalProductRequest(
    @SerialName("digitalProduct")
    val digitalProduct: DigitalProduct
)
