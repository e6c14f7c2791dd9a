package com.seldaro.core.feature.productCategory.network

import kotlinx.serialization.Serializable

/**
 * Request model for deleting a product category.
 *
 * Example:
 * {
 *   "id": "category123"
 * }
 */
@Serializable
data class DeleteProductCategoryRequest(
  val id: String = ""
)
