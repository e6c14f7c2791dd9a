/*
 * Serializable response wrapping a status, a message and product colors; absent JSON keys decode
 * to the defaults.
 */
package com.seldaro.core.feature.inventory.color.network

import com.seldaro.core.feature.inventory.color.model.ProductColor
import kotlinx.serialization.Serializable

@Serializable
data class RetrieveProductColorResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<ProductColor> = emptyList()
)
