/*
 * Holds a decoded category response: status, message and a ProductCategory list, each defaulting
 * to empty when its key is absent.
 */
package com.seldaro.core.feature.productCategory.network

import com.seldaro.core.feature.productCategory.model.ProductCategory
import kotlinx.serialization.Serializable

@Serializable
data class RetrieveProductCategoryResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<ProductCategory> = emptyList()
)
