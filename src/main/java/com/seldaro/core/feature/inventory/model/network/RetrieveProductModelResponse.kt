/*
 * Serializable response carrying a status, a message and a list of ProductModel entries;
 * kotlinx.serialization fills in the empty defaults for any key missing from the decoded input.
 */
package com.seldaro.core.feature.inventory.model.network

import com.seldaro.core.feature.inventory.model.model.ProductModel
import kotlinx.serialization.Serializable

@Serializable
data class RetrieveProductModelResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<ProductModel> = emptyList()
)
