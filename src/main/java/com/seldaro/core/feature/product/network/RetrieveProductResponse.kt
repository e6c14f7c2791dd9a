/*
 * Decodes a product-fetch reply into status, message and a list of products; any field missing
 * from the input takes its empty default.
 */
package com.seldaro.core.feature.product.network

import com.seldaro.core.feature.product.model.Product
import kotlinx.serialization.Serializable

@Serializable
data class RetrieveProductResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<Product> = emptyList()
)
