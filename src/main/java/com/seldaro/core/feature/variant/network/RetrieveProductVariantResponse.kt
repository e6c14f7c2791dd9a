/*
 * Serializable response carrying a status, a message and a payload list of product variants.
 */
package com.seldaro.core.feature.variant.network

import com.seldaro.core.feature.variant.model.ProductVariant
import kotlinx.serialization.Serializable

/**
 * Each property has a default, so decoding succeeds when a key is absent.
 */
@Serializable
data class RetrieveProductVariantResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<ProductVariant> = emptyList()
)
