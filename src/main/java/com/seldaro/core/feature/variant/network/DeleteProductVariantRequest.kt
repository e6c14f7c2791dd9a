/*
 * Serializable request body carrying the id of the product variant to delete.
 */
package com.seldaro.core.feature.variant.network

import kotlinx.serialization.Serializable

@Serializable
data class DeleteProductVariantRequest(
    val id: String = ""
)
