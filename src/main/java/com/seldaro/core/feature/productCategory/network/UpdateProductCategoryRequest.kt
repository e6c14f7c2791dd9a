/*
 * Carries a category name with its id plus business, store and user ids, serialized with
 * empty-string defaults.
 */
package com.seldaro.core.feature.productCategory.network

import kotlinx.serialization.Serializable

@Serializable
data class UpdateProductCategoryRequest(
    val name: String = "",
    val id: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val userId: String = ""
)
