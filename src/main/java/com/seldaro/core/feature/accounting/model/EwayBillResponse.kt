package com.seldaro.core.feature.accounting.model

import kotlinx.serialization.Serializable

/** Result of e-way bill generation. */
@Serializable
data class EwayBillResponse(
    val voucherId: String = "",
    val ewayBillNumber: String = "",
    val ewayBillDate: String = "",
    val validUpto: String = "",
    val status: String = "",
)
