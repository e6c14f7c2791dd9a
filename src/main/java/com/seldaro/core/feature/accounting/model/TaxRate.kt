package com.seldaro.core.feature.accounting.model

import kotlinx.serialization.Serializable

/** A tax rate for a jurisdiction and category over an effective period. */
@Serializable
data class TaxRate(
    val id: String = "",
    val taxType: TaxType = TaxType.GST,
    val jurisdiction: String = "IN",
    val category: String = "",
    val rate: Double = 0.0,
    val cgstRate: Double? = null,
    val sgstRate: Double? = null,
    val igstRate: Double? = null,
    val cessRate: Double? = null,
    val effectiveFrom: String = "",
    val effectiveTo: String = "",
)
