/*
 * Pairs an id with a businessId as one value that kotlinx.serialization can encode and decode.
 */
package com.seldaro.core.feature.payment.config.network

import kotlinx.serialization.Serializable

@Serializable
data class TestPaymentGatewayRequest(
    val id: String,
    val businessId: String
)
