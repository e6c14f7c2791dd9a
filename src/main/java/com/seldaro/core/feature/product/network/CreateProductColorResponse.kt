/*
 * Decodes a status and message reply; absent fields default to empty strings.
 */
package com.seldaro.core.feature.product.network

import kotlinx.serialization.Serializable

@Serializable
data class CreateProductColorResponse(
    val status: String = "",
    val message: String = ""
)
