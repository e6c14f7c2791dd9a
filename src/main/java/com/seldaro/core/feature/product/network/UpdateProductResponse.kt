/*
 * Decodes an update reply whose payload is a single ProductData, left null when that field is
 * absent.
 */
package com.seldaro.core.feature.product.network

import kotlinx.serialization.Serializable

@Serializable
data class UpdateProductResponse(
    val status: String = "",
    val message: String = "",
    val payload: ProductData? = null
)
