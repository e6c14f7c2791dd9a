package com.seldaro.core.feature.payment.gateways

/** Holds the gateway payments go through when a request names none. */
object PaymentGatewayRegistry {
    @Volatile
    var activeGateway: PaymentGateway = PaymentGateway.RAZORPAY
}
