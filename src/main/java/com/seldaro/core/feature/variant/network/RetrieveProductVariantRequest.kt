/*
 * Serializable request body that pairs a product id with a business id; absent fields decode to
 * defaults.
 */
package com.seldaro.core.feature.variant.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveProductVariantRequest(
    val productId: String = "",
    val businessId: String = ""
)
