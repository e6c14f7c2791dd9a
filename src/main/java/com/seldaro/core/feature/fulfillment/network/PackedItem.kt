/*
 * Serializable product line within PackItemsRequest; a missing packedQuantity decodes as zero.
 */
package com.seldaro.core.feature.fulfillment.network

import kotlinx.serialization.Serializable

@Serializable
data class PackedItem(
    val productId: String = "",
    val packedQuantity: Int = 0,
)
