package com.seldaro.core.feature.payment.config.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.feature.payment.gateways.PaymentGateway
import kotlinx.serialization.Serializable

// ═══════════════════════════════════════════════════════════════════
// GATEWAY CONFIG MODEL
// ═══════════════════════════════════════════════════════════════════

@Serializable
data class PaymentGatewayConfig(
    val businessId: String = "",
    val storeId: String = "",
    val gateway: PaymentGateway = PaymentGateway.RAZORPAY,
    val displayName: String = "",
    val isActive: Boolean = false,
    val isTestMode: Boolean = true,
    val isConfigured: Boolean = false,

    /** Payment methods this gateway supports for this store */
    val supportedMethods: List<String> = emptyList(),

    val captureMode: GatewayCaptureMode = GatewayCaptureMode.AUTO,

    /** Who owns the gateway account. */
    val ownershipType: GatewayOwnership = GatewayOwnership.PLATFORM,

    // ── Fallback ──────────────────────────────────────────────────
    val priority: Int = 0,
    val fallbackGateways: List<PaymentGateway> = emptyList(),

    // ── Status ────────────────────────────────────────────────────
    /** When the gateway was last tested */
    val lastTestedAt: String = ""
) : BaseDataClass()
