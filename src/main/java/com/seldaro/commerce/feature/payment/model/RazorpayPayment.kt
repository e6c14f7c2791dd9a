package com.seldaro.commerce.feature.payment.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The JSON Razorpay's checkout hands back on a successful payment. */
@Serializable
data class RazorpayPayment(
    @SerialName("razorpay_payment_id") val paymentId: String = "",
    @SerialName("razorpay_order_id") val orderId: String = "",
    @SerialName("razorpay_signature") val signature: String = "",
)
