/*
 * Holds the reply to a sub-category update: a status, a message and an optional ProductSubCategory
 * payload.
 */
package com.seldaro.core.feature.productSubCategory.network

import com.seldaro.core.feature.productSubCategory.model.ProductSubCategory
import kotlinx.serialization.Serializable

@Serializable
data class UpdateProductSubCategoryResponse(
    val status: String = "",
    val message: String = "",
    val payload: ProductSubCategory? = null
)
