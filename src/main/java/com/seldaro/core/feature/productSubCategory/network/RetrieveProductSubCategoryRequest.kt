/*
 * Serializable request body holding one business identifier, empty by default.
 */
package com.seldaro.core.feature.productSubCategory.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveProductSubCategoryRequest(
    val businessId: String = ""
)
