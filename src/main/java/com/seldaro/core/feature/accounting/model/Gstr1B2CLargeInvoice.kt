/*
 * Serializable record of a cfs string and one invoice detail, with both taking defaults when
 * absent.
 */
package com.seldaro.core.feature.accounting.model

import kotlinx.serialization.Serializable

@Serializable
data class Gstr1B2CLargeInvoice(
    val cfs: String = "",
    val inv: Gstr1InvoiceDetail = Gstr1InvoiceDetail(),
)
