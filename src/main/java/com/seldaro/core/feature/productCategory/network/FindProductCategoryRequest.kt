package com.seldaro.core.feature.productCategory.network

import kotlinx.serialization.Serializable

/**
 * Request model for fetching product categories.
 *
 * Example:
 * {
 *   "id": "category1"
 * }
 */
@Serializable
data class FindProductCategoryRequest(
  // Optional category ID to filter
  val id: String? = null,
  // Optional business ID to filter
  val businessId: String? = null
)
