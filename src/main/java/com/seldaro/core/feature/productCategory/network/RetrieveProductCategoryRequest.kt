/*
 * Serializable request carrying business and store identifiers, each given a default so either may
 * be omitted.
 */
package com.seldaro.core.feature.productCategory.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveProductCategoryRequest(
    val businessId: String = "",
    val storeId: String = ""
)
