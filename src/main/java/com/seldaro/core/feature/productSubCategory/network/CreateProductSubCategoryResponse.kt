/*
 * Serializable reply to the create request: status and message strings plus an optional
 * ProductSubCategory payload that defaults to null when the field is absent.
 */
package com.seldaro.core.feature.productSubCategory.network

import com.seldaro.core.feature.productSubCategory.model.ProductSubCategory
import kotlinx.serialization.Serializable

@Serializable
data class CreateProductSubCategoryResponse(
    val status: String = "",
    val message: String = "",
    val payload: ProductSubCategory? = null
)
