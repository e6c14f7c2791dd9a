/*
 * Serializable record of ctin and cfs strings plus one invoice detail, each falling back to a
 * default when absent.
 */
package com.seldaro.core.feature.accounting.model

import kotlinx.serialization.Serializable

@Serializable
data class Gstr1B2BInvoice(
    val ctin: String = "",
    val cfs: String = "",
    val inv: Gstr1InvoiceDetail = Gstr1InvoiceDetail(),
)
