/*
 * Decoded category-update reply; missing JSON fields fall back to empty strings, and payload to
 * null.
 */
package com.seldaro.core.feature.productCategory.network

import com.seldaro.core.feature.productCategory.model.ProductCategory
import kotlinx.serialization.Serializable

@Serializable
data class UpdateProductCategoryResponse(
    val status: String = "",
    val message: String = "",
    val payload: ProductCategory? = null
)
