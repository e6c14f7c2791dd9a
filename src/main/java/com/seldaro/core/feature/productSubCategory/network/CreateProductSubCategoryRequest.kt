/*
 * Serializable create request: a sub-category name with its category, business and user ids, each
 * defaulting to an empty string.
 */
package com.seldaro.core.feature.productSubCategory.network

import kotlinx.serialization.Serializable

@Serializable
data class CreateProductSubCategoryRequest(
    val name: String = "",
    val categoryId: String = "",
    val businessId: String = "",
    val userId: String = ""
)
