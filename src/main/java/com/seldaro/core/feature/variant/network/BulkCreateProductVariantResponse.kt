/*
 * Reply to a bulk create, carrying status text, a message and the created variants, each empty
 * when absent from the JSON.
 */
package com.seldaro.core.feature.variant.network

import com.seldaro.core.feature.variant.model.ProductVariant
import kotlinx.serialization.Serializable

@Serializable
data class BulkCreateProductVariantResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<ProductVariant> = emptyList()
)
