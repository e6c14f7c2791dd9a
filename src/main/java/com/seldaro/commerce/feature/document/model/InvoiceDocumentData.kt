/*
 * Groups a customer invoice with its business and, optionally, a list of sales as one value.
 */
package com.seldaro.commerce.feature.document.model

import com.seldaro.core.feature.business.business.model.Business
import com.seldaro.core.feature.invoice.model.CustomerInvoice
import com.seldaro.core.feature.sale.model.Sale

/**
 * Sales defaults to null, so callers may leave it out.
 */
data class InvoiceDocumentData(
    val invoice: CustomerInvoice,
    val business: Business,
    val sales: List<Sale>? = null
)
