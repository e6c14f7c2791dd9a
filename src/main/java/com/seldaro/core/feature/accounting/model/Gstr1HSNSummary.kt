package com.seldaro.core.feature.accounting.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** GSTR-1 HSN summary row. */
@Serializable
data class Gstr1HSNSummary(
    val num: Int = 0,
    @SerialName("hsn_sc") val hsnSc: String = "",
    val desc: String = "",
    val uqc: String = "",
    val qty: Double = 0.0,
    @SerialName("val") val `val`: Double = 0.0,
    val txval: Double = 0.0,
    val iamt: Double = 0.0,
    val camt: Double = 0.0,
    val samt: Double = 0.0,
    val csamt: Double = 0.0,
)
