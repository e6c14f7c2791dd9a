/*
 * Serializable reply with status, message and a Product payload that stays null when absent.
 */
package com.seldaro.core.feature.product.network

import com.seldaro.core.feature.product.model.Product
import kotlinx.serialization.Serializable

@Serializable
data class CreateProductResponse(
    val status: String = "",
    val message: String = "",
    val payload: Product? = null
)
