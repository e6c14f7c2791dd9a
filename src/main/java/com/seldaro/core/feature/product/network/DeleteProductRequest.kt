/*
 * Serializable request holding one id field; it is an empty string unless one is set.
 */
package com.seldaro.core.feature.product.network

import kotlinx.serialization.Serializable

@Serializable
data class DeleteProductRequest(
    val id: String = ""
)
