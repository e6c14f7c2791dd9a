/*
 * Reply to a variant deletion, carrying only status and message; both default when absent.
 */
package com.seldaro.core.feature.variant.network

import kotlinx.serialization.Serializable

@Serializable
data class DeleteProductVariantResponse(
    val status: String = "",
    val message: String = ""
)
