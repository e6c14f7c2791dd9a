package com.seldaro.core.feature.accounting.model

import kotlinx.serialization.Serializable

/** One e-invoice item line. */
@Serializable
data class EinvoiceItem(
    val productName: String = "",
    val hsnCode: String = "",
    val isService: Boolean = false,
    val quantity: Double = 0.0,
    val unit: String = "",
    val unitPrice: Double = 0.0,
    val taxableValue: Double = 0.0,
    val gstRate: Double = 0.0,
)
