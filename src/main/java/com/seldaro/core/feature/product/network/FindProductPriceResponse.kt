/*
 * Serializable reply with a status, a message and an optional ProductPrice; missing strings decode
 * as empty and missing data decodes as null.
 */
package com.seldaro.core.feature.product.network

import com.seldaro.core.feature.product.model.ProductPrice
import kotlinx.serialization.Serializable

@Serializable
data class FindProductPriceResponse(
    val status: String = "",
    val message: String = "",
    val data: ProductPrice? = null
    )
