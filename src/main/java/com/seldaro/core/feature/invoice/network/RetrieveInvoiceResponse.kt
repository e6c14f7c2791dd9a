/*
 * Serializable reply holding status, message, event and a CustomerInvoice list; absent JSON keys
 * take these defaults, status "SUCCESS".
 */
package com.seldaro.core.feature.invoice.network

import com.seldaro.core.feature.invoice.model.CustomerInvoice
import kotlinx.serialization.Serializable

@Serializable
data class RetrieveInvoiceResponse(
    val message: String = "",
    val status: String = "SUCCESS",
    val event: String = "",
    val payload: List<CustomerInvoice> = emptyList()
)
