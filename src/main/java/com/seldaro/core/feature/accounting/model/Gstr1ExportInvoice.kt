/*
 * Models one GSTR-1 export invoice entry, nesting invoice and shipping-bill details.
 */
package com.seldaro.core.feature.accounting.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each property has a default, so missing JSON keys still deserialize.
 */
@Serializable
data class Gstr1ExportInvoice(
    val inv: Gstr1InvoiceDetail = Gstr1InvoiceDetail(),
    @SerialName("exp_ty")
    val expTy: String = "",
    @SerialName("port_code")
    val portCode: String = "",
    @SerialName("shipping_bill")
    val shippingBill: Gstr1ShippingBill = Gstr1ShippingBill()
)
