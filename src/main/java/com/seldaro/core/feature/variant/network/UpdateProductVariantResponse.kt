/*
 * Models a serializable reply with status and message strings plus one product variant, which
 * stays null when the payload is absent.
 */
package com.seldaro.core.feature.variant.network

import com.seldaro.core.feature.variant.model.ProductVariant
import kotlinx.serialization.Serializable

@Serializable
data class UpdateProductVariantResponse(
    val status: String = "",
    val message: String = "",
    val payload: ProductVariant? = null,
)
