/*
 * Serializable reply with a status and a message, each an empty string when the field is missing
 * from the data being decoded.
 */
package com.seldaro.core.feature.product.network

import kotlinx.serialization.Serializable

@Serializable
data class DeleteProductColorResponse(
    val status: String = "",
    val message: String = ""
)
