/*
 * Serializable request body that carries a single id string.
 */
package com.seldaro.core.feature.sale.network

import kotlinx.serialization.Serializable

@Serializable
data class DeleteSaleRequest(
    val id: String = ""
)
