/*
 * Serializable request naming a product and a business by id; each id has a default, so either may
 * be left out.
 */
package com.seldaro.core.feature.variant.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveVariantGroupRequest(
    val productId: String = "",
    val businessId: String = ""
)
