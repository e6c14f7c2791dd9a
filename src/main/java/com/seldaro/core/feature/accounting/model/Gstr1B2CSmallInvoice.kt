package com.seldaro.core.feature.accounting.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** GSTR-1 B2CS row: supplies to unregistered buyers summed per place of supply and rate. */
@Serializable
data class Gstr1B2CSmallInvoice(
    @SerialName("sply_ty") val splyTy: String = "",
    val pos: String = "",
    val typ: String = "OE",
    val rt: Double = 0.0,
    val txval: Double = 0.0,
    val iamt: Double = 0.0,
    val camt: Double = 0.0,
    val samt: Double = 0.0,
    val csamt: Double = 0.0,
)
