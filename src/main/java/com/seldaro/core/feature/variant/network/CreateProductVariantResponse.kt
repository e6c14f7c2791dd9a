/*
 * Serializable reply to creating a product variant; absent JSON keys fall back to empty strings
 * and a null payload.
 */
package com.seldaro.core.feature.variant.network

import com.seldaro.core.feature.variant.model.ProductVariant
import kotlinx.serialization.Serializable

@Serializable
data class CreateProductVariantResponse(
    val status: String = "",
    val message: String = "",
    val payload: ProductVariant? = null
)
