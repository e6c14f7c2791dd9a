/*
 * Holds platform authentication settings as a kotlinx.serialization model, with a default for
 * every property so decoded input can omit any key. String-keyed per-provider maps for OTP length,
 * MPIN length and resend cooldown sit beside the single global values, and every map defaults to
 * empty.
 */
package com.seldaro.core.feature.platform.model

import kotlinx.serialization.Serializable

/**
 * Because every constructor parameter has a default, a decoder can build an instance from an empty
 * object.
 */
@Serializable
data class PlatformAuthConfig(
    val enabledProviders: List<String> = listOf("PHONE_OTP"),
    val otpLength: Int = 6,
    val mpinLength: Int = 6,
    val resendCooldownSeconds: Int = 60,
    val providerOtpLength: Map<String, Int> = emptyMap(),
    val providerMpinLength: Map<String, Int> = emptyMap(),
    val providerResendCooldown: Map<String, Int> = emptyMap(),
    val allowGuest: Boolean = false,
    val initialDialCode: String = "+91",
    val termsUrl: String = "",
    val privacyUrl: String = "",
    val allowEmailRegistration: Boolean = true,
    val providerPublicClientIds: Map<String, String> = emptyMap(),
    val requireTwoFactor: Boolean = false,
    val twoFactorEnforcedRoles: List<String> = emptyList(),
    val twoFactorDeliveryChannels: List<String> = emptyList(),
    val twoFactorRecoveryCodes: Boolean = false,
)
