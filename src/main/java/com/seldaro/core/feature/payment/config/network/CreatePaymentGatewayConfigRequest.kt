/*
 * Serializable request body for creating a payment gateway configuration, carrying the owning
 * business and store, the chosen gateway, its capture mode and credential strings.
 */
package com.seldaro.core.feature.payment.config.network

import com.seldaro.core.feature.payment.config.model.GatewayCaptureMode
import com.seldaro.core.feature.payment.gateways.PaymentGateway
import kotlinx.serialization.Serializable

/**
 * Only businessId and gateway are required when decoding; omitted fields fall back to test mode,
 * automatic capture and empty strings or lists.
 */
@Serializable
data class CreatePaymentGatewayConfigRequest(
    val businessId: String,
    val storeId: String = "",
    val gateway: PaymentGateway,
    val displayName: String = "",
    val isTestMode: Boolean = true,
    val captureMode: GatewayCaptureMode = GatewayCaptureMode.AUTO,
    val supportedMethods: List<String> = emptyList(),
    val keyId: String = "",
    val keySecret: String = "",
    val webhookSecret: String = "",
)
