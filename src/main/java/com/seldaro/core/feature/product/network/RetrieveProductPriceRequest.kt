/*
 * Serializable request payload holding only a business id, empty by default.
 */
package com.seldaro.core.feature.product.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveProductPriceRequest(
    val businessId: String = ""
)
