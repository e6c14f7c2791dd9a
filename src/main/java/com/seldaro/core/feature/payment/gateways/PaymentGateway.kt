package com.seldaro.core.feature.payment.gateways

import kotlinx.serialization.Serializable

/** Payment gateways a store can use, encoded by constant name. */
@Serializable
enum class PaymentGateway {
    RAZORPAY,
    STRIPE,
    CASHFREE,
    PHONEPE
}
