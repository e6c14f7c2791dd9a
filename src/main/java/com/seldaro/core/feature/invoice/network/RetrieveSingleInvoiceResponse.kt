/*
 * Serializable reply wrapping at most one CustomerInvoice; fields missing from the JSON default to
 * status SUCCESS, an empty message and a null payload.
 */
package com.seldaro.core.feature.invoice.network

import com.seldaro.core.feature.invoice.model.CustomerInvoice
import kotlinx.serialization.Serializable

@Serializable
data class RetrieveSingleInvoiceResponse(
    val status: String = "SUCCESS",
    val message: String = "",
    val payload: CustomerInvoice? = null
)
