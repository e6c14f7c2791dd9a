/*
 * Serializable invoice-creation result; fields missing on decode default to status "SUCCESS", an
 * empty message and a null CustomerInvoice payload.
 */
package com.seldaro.core.feature.invoice.network

import com.seldaro.core.feature.invoice.model.CustomerInvoice
import kotlinx.serialization.Serializable

@Serializable
data class CreateCustomerInvoiceResponse(
    val status: String = "SUCCESS",
    val message: String = "",
    val payload: CustomerInvoice? = null
)
