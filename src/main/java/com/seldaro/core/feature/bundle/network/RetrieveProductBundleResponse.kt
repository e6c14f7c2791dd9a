/*
 * Serializable response with a status, a message and a ProductBundle list; absent fields decode as
 * empty defaults.
 */
package com.seldaro.core.feature.bundle.network

import com.seldaro.core.feature.bundle.model.ProductBundle
import kotlinx.serialization.Serializable

@Serializable
data class RetrieveProductBundleResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<ProductBundle> = emptyList()
)
