/*
 * Holds the four string fields of a passkey assertion for kotlinx.serialization to encode and
 * decode.
 */
package com.seldaro.auth.provider

import kotlinx.serialization.Serializable

@Serializable
internal data class PasskeyAuthenticateRequest(
    val credentialId: String,
    val authenticatorData: String,
    val clientDataJSON: String,
    val signature: String
)
