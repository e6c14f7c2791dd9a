/*
 * Serializable request body holding only an id string, which defaults to empty.
 */
package com.seldaro.core.feature.product.network

import kotlinx.serialization.Serializable

@Serializable
data class DeleteProductPriceRequest(
    val id: String = ""
)
