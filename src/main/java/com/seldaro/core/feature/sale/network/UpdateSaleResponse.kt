/*
 * Decodes a single-sale update response; missing keys default to SUCCESS, an empty message and a
 * null payload.
 */
package com.seldaro.core.feature.sale.network

import com.seldaro.core.feature.sale.model.Sale
import kotlinx.serialization.Serializable

@Serializable
data class UpdateSaleResponse(
    val status: String = "SUCCESS",
    val message: String = "",
    val payload: Sale? = null
)
