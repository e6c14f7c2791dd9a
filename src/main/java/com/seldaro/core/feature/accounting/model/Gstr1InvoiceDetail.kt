package com.seldaro.core.feature.accounting.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One GSTR-1 invoice: number, date, value, place of supply, reverse charge, type and its items. */
@Serializable
data class Gstr1InvoiceDetail(
    val inum: String = "",
    val idt: String = "",
    @SerialName("val") val `val`: Double = 0.0,
    val pos: String = "",
    val rchrg: String = "N",
    @SerialName("inv_typ") val invTyp: String = "R",
    val itms: List<Gstr1Item> = emptyList(),
)
