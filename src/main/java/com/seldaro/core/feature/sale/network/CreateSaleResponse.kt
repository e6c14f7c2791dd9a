/*
 * Decoded reply to sale creation: a status string, a message, and a Sale payload that may be null.
 */
package com.seldaro.core.feature.sale.network

import com.seldaro.core.feature.sale.model.Sale
import kotlinx.serialization.Serializable

/**
 * A missing status decodes as "SUCCESS".
 */
@Serializable
data class CreateSaleResponse(
    val status: String = "SUCCESS",
    val message: String = "",
    val payload: Sale? = null
)
