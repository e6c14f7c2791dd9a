package com.seldaro.core.feature.payment.config.network

import com.seldaro.core.feature.payment.config.model.GatewayCaptureMode
import kotlinx.serialization.Serializable

/**
 * Request body for updating a payment gateway configuration.
 *
 * Only `id` and `businessId` are required. Every other field has a default, and a field left at
 * its default is not written when serializing unless the encoder is set to encode defaults.
 *
 * @param id              Id of the payment gateway configuration being updated.
 * @param businessId      Id of the owning business.
 * @param displayName     Display label; defaults to `""`.
 * @param isActive        Whether the gateway is active; defaults to `null`.
 * @param isTestMode      Whether the gateway runs in test mode; defaults to `null`.
 * @param captureMode     Capture strategy; defaults to [GatewayCaptureMode.AUTO].
 * @param supportedMethods Supported payment methods; defaults to an empty list.
 * @param keyId           Gateway key id; defaults to `""`.
 * @param keySecret       Gateway key secret; defaults to `""`.
 * @param webhookSecret   Webhook signing secret; defaults to `""`.
 */
@Serializable
data class UpdatePaymentGatewayConfigRequest(
    val id: String,
    val businessId: String,
    val displayName: String = "",
    val isActive: Boolean? = null,
    val isTestMode: Boolean? = null,
    val captureMode: GatewayCaptureMode = GatewayCaptureMode.AUTO,
    val supportedMethods: List<String> = emptyList(),
    val keyId: String = "",
    val keySecret: String = "",
    val webhookSecret: String = "",
)
