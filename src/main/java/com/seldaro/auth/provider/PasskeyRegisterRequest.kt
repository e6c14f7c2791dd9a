package com.seldaro.auth.provider

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Request to register a new WebAuthn passkey credential.
 */
@Serializable
data class PasskeyRegisterRequest(
    @SerialName("name") val name: String,
    @SerialName("email") val email: String,
    @SerialName("credentialId") val credentialId: String,
    @SerialName("publicKey") val publicKey: String,
    @SerialName("authenticatorData") val authenticatorData: String,
    @SerialName("clientDataJSON") val clientDataJSON: String,
    @SerialName("attestationObject") val attestationObject: String = ""
)
