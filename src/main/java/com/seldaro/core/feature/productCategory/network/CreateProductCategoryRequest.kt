/*
 * Serializable request body for creating a product category; when a field is missing from decoded
 * input, it falls back to an empty string.
 */
package com.seldaro.core.feature.productCategory.network

import kotlinx.serialization.Serializable

@Serializable
data class CreateProductCategoryRequest(
    val name: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val userId: String = "",
)
