/*
 * Serializable response holding a status and a message string, which default to empty, and an
 * optional ProductCategory payload, which stays null when absent from decoded input.
 */
package com.seldaro.core.feature.productCategory.network

import com.seldaro.core.feature.productCategory.model.ProductCategory
import kotlinx.serialization.Serializable

@Serializable
data class CreateProductCategoryResponse(
    val status: String = "",
    val message: String = "",
    val payload: ProductCategory? = null,
)
