/*
 * Serializable reply to a product-bundle update, whose defaults let missing keys decode as empty
 * strings and a null payload.
 */
package com.seldaro.core.feature.bundle.network

import com.seldaro.core.feature.bundle.model.ProductBundle
import kotlinx.serialization.Serializable

@Serializable
data class UpdateProductBundleResponse(
    val status: String = "",
    val message: String = "",
    val payload: ProductBundle? = null
)
