/*
 * Serializable response envelope with status, message and event strings; the EinvoiceResponse
 * payload defaults to null when the input lacks it.
 */
package com.seldaro.core.feature.accounting.network

import com.seldaro.core.feature.accounting.model.EinvoiceResponse
import kotlinx.serialization.Serializable

@Serializable
data class EinvoiceResponseWrapper(
    val status: String,
    val message: String,
    val event: String,
    val payload: EinvoiceResponse? = null
)
