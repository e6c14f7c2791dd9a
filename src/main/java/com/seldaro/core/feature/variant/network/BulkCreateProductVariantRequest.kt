/*
 * Request body for creating many variants of one product and business at once, from grouped inputs
 * plus shared defaults.
 */
package com.seldaro.core.feature.variant.network

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so missing JSON keys still decode.
 */
@Serializable
data class BulkCreateProductVariantRequest(
    val productId: String = "",
    val businessId: String = "",
    val groups: List<BulkVariantGroupInput> = emptyList(),
    val defaults: BulkVariantDefaults = BulkVariantDefaults()
)
