/*
 * Serializable body that names a payment gateway config to delete, by its id and business id.
 */
package com.seldaro.core.feature.payment.config.network

import kotlinx.serialization.Serializable

@Serializable
data class DeletePaymentGatewayConfigRequest(
    val id: String,
    val businessId: String
)
