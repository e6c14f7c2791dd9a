/*
 * Holds one app's sign-in provider credentials: generic OAuth client fields, Apple key fields and
 * Facebook app fields. Every property has a default, so it can be built or decoded with only some
 * fields set, and the overridden toString masks the secret fields for logging.
 */
package com.seldaro.core.feature.platform.model

import kotlinx.serialization.Serializable

/**
 * Masking applies only to toString; the serialized form still carries full secret values.
 */
@Serializable
data class PlatformProviderCredentialView(
    val appId: String = "",
    val provider: String = "",
    val enabled: Boolean = false,
    val clientId: String = "",
    val clientSecret: String = "",
    val serviceId: String = "",
    val teamId: String = "",
    val keyId: String = "",
    val applePrivateKey: String = "",
    val facebookAppId: String = "",
    val facebookAppSecret: String = "",
    val facebookAppAccessToken: String = "",
    val redirectUris: List<String> = emptyList(),
) {
    /**
     * Secret fields (client secret, Apple private key, Facebook app secret and
     * access token) are replaced with a short masked summary instead of their
     * full value.
     */
    override fun toString(): String = "PlatformProviderCredentialView(" +
        "appId=$appId, provider=$provider, enabled=$enabled, " +
        "clientId=$clientId, clientSecret=${maskSecret(clientSecret)}, " +
        "serviceId=$serviceId, teamId=$teamId, keyId=$keyId, " +
        "applePrivateKey=${maskSecret(applePrivateKey)}, " +
        "facebookAppId=$facebookAppId, facebookAppSecret=${maskSecret(facebookAppSecret)}, " +
        "facebookAppAccessToken=${maskSecret(facebookAppAccessToken)}, " +
        "redirectUris=$redirectUris)"

    /**
     * For example, "abcdefgh" becomes "abc…fgh (len=8)".
     */
    private fun maskSecret(s: String): String = when {
        // Keeps an unset secret distinguishable from a set one.
        s.isEmpty() -> "<empty>"
        // At six characters or fewer the first and last three would expose the whole value, so
        // only the length is shown, e.g. "<redacted:6>".
        s.length <= 6 -> "<redacted:${s.length}>"
        else -> "${s.take(3)}…${s.takeLast(3)} (len=${s.length})"
    }
}
