/*
 * Carries the fields sent to update a product sub-category.
 */
package com.seldaro.core.feature.productSubCategory.network

import kotlinx.serialization.Serializable

/**
 * Every field defaults to an empty string, so decoding JSON with missing keys still succeeds.
 */
@Serializable
data class UpdateProductSubCategoryRequest(
    val name: String = "",
    val id: String = "",
    val categoryId: String = "",
    val businessId: String = "",
    val userId: String = ""
)
