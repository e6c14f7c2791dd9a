/*
 * Serializable top-sellers reply whose fields all have defaults, so JSON lacking any of these keys
 * still decodes.
 */
package com.seldaro.core.feature.analytics.network

import com.seldaro.core.feature.product.model.Product
import kotlinx.serialization.Serializable

@Serializable
data class TopSellersResponse(
    val status: String = "",
    val message: String? = null,
    val payload: List<Product> = emptyList()
)
