/*
 * Serializable request pairing a business id with a nullable ProductPrice; both have defaults.
 */
package com.seldaro.core.feature.product.network

import com.seldaro.core.feature.product.model.ProductPrice
import kotlinx.serialization.Serializable

@Serializable
data class CreateProductPriceRequest(
    val businessId: String = "",
    val productPrice: ProductPrice? = null
)
