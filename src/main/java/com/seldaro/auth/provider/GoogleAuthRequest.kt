/*
 * Request body that GoogleProvider sends: the Google ID token and the raw, unhashed nonce.
 */
package com.seldaro.auth.provider

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class GoogleAuthRequest(
    @SerialName("idToken") val idToken: String,
    @SerialName("nonce") val nonce: String
)
