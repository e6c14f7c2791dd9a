package com.seldaro.core.feature.accounting.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Shipping bill details: bill number, bill date and port code. */
@Serializable
data class Gstr1ShippingBill(
    val sbnum: String = "",
    val sbdt: String = "",
    @SerialName("port_code") val portCode: String = "",
)
