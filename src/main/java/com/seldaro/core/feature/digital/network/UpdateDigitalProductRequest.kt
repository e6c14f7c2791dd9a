/*
 * Wraps a DigitalProduct so kotlinx serialization nests it under a digitalProduct key.
 */
package com.seldaro.core.feature.digital.network

import com.seldaro.core.feature.digital.model.DigitalProduct
import kotlinx.serialization.Serializable

@Serializable
data class UpdateDigitalProductRequest(
    val digitalProduct: DigitalProduct,
)
