package com.seldaro.core.feature.accounting.model

import kotlinx.serialization.Serializable

/** GSTR-3B outward taxable supplies: taxable value and tax heads. */
@Serializable
data class Gstr3bOutwardSupplies(
    val taxableValue: Double = 0.0,
    val igst: Double = 0.0,
    val cgst: Double = 0.0,
    val sgst: Double = 0.0,
    val cess: Double = 0.0,
    val zeroRated: Double = 0.0,
)
