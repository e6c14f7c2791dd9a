/*
 * Decodes a sale-list response; with kotlinx.serialization, missing keys default to SUCCESS, an
 * empty message and an empty list.
 */
package com.seldaro.core.feature.sale.network

import com.seldaro.core.feature.sale.model.Sale
import kotlinx.serialization.Serializable

@Serializable
data class RetrieveSaleResponse(
    val status: String = "SUCCESS",
    val message: String = "",
    val payload: List<Sale> = emptyList()
)
