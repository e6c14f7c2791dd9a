package com.seldaro.core.feature.transaction.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Request body for processing a payment. */
@Serializable
data class ProcessPaymentRequest(
    @SerialName("walletId") val walletId: String,
    @SerialName("orderId") val orderId: String,
    @SerialName("amount") val amount: Long,
    @SerialName("paymentMethod") val paymentMethod: String,
    @SerialName("description") val description: String = "",
    @SerialName("userId") val userId: String = "",
    @SerialName("businessId") val businessId: String = "",
    @SerialName("customerId") val customerId: String = "",
)
