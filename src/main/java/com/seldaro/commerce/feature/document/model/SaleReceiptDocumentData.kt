package com.seldaro.commerce.feature.document.model

import com.seldaro.core.feature.business.business.model.Business
import com.seldaro.core.feature.sale.model.Sale
import kotlinx.serialization.Serializable

// ─── Serializable model for sale receipt data ───────────────

@Serializable
data class SaleReceiptDocumentData(
    val sales: List<Sale>,
    val business: Business,
    val customerName: String = "",
    val customerMobile: String = "",
    val paymentMode: String = "",
    val totalAmount: Double = 0.0,
    val discount: Double = 0.0,
    val taxTotal: Double = 0.0,
    val grandTotal: Double = 0.0,
    val receiptNumber: String = "",
    val saleDate: String = ""
)
