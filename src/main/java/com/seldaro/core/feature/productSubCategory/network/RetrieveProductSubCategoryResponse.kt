/*
 * Serializable response pairing a status and message with a list of product subcategories; each
 * field falls back to empty when absent.
 */
package com.seldaro.core.feature.productSubCategory.network

import com.seldaro.core.feature.productSubCategory.model.ProductSubCategory
import kotlinx.serialization.Serializable

@Serializable
data class RetrieveProductSubCategoryResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<ProductSubCategory> = emptyList()
)
