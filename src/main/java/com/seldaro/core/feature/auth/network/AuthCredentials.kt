/*
 * Models sign-in credentials for one login method at a time, as a sealed hierarchy that
 * kotlinx.serialization encodes polymorphically, tagging each object with its subtype's serial
 * name.
 */
package com.seldaro.core.feature.auth.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class AuthCredentials {

    /**
     * Each SerialName is the discriminator value written to and read from encoded data, so
     * renaming one stops payloads that use the old name from decoding.
     */
    @Serializable
    @SerialName("facebook")
    data class Facebook(val accessToken: String) : AuthCredentials()

    @Serializable
    @SerialName("google")
    data class Google(val token: String) : AuthCredentials()

    @Serializable
    @SerialName("github")
    data class GitHub(val accessToken: String) : AuthCredentials()

    @Serializable
    @SerialName("email")
    data class Email(val email: String, val password: String) : AuthCredentials()

    /**
     * The number and its dial code are kept as separate fields, each serialized under its own key.
     */
    @Serializable
    @SerialName("mobile")
    data class Mobile(val mobile: String, val dialCode: String) : AuthCredentials()
}
