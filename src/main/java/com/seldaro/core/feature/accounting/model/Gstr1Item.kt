package com.seldaro.core.feature.accounting.model

import kotlinx.serialization.Serializable

/** One GSTR-1 item line: rate, taxable value and IGST/CGST/SGST/cess amounts. */
@Serializable
data class Gstr1Item(
    val num: Int = 0,
    val rt: Double = 0.0,
    val txval: Double = 0.0,
    val iamt: Double = 0.0,
    val camt: Double = 0.0,
    val samt: Double = 0.0,
    val csamt: Double = 0.0,
)
