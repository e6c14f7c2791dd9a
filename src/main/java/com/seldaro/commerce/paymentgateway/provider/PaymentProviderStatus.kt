package com.seldaro.commerce.paymentgateway.provider

import kotlinx.serialization.Serializable

/**
 * Normalised payment status across all providers.
 */
@Serializable
enum class PaymentProviderStatus { CREATED, AUTHORIZED, CAPTURED, FAILED, REFUNDED }
