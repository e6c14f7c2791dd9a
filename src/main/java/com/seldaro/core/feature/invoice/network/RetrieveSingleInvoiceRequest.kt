/*
 * Serializable request naming one invoice by its required Long invoiceId, which has no default.
 */
package com.seldaro.core.feature.invoice.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveSingleInvoiceRequest(
    val invoiceId: Long
)
