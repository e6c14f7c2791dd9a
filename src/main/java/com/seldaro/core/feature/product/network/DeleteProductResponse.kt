/*
 * Serializable reply carrying a status and a message; either field missing from the input decodes
 * as an empty string.
 */
package com.seldaro.core.feature.product.network

import kotlinx.serialization.Serializable

@Serializable
data class DeleteProductResponse(
    val status: String = "",
    val message: String = ""
)
