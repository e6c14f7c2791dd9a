/*
 * Pairs an optional Product with an optional ProductPrice for serialization; either one may be
 * absent from the input and then decodes as null.
 */
package com.seldaro.core.feature.product.network

import com.seldaro.core.feature.product.model.Product
import com.seldaro.core.feature.product.model.ProductPrice
import kotlinx.serialization.Serializable

@Serializable
data class ProductData(
    val product: Product? = null,
    val price: ProductPrice? = null
)
