package com.seldaro.core.feature.productCategory.network

import kotlinx.serialization.Serializable

/**
 * Response model for deleting a product category.
 *
 * Example:
 * {
 *   "status": "success",
 *   "message": "Category deleted successfully"
 * }
 */
@Serializable
data class DeleteProductCategoryResponse(
  val status: String = "",
  val message: String = ""
)
